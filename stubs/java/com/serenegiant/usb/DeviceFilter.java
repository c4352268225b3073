// Stands in for the UVC camera library's com.serenegiant.usb.DeviceFilter: the <usb-device> entries of an XML resource.
package com.serenegiant.usb;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.text.TextUtils;
import android.util.Log;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * One <usb-device class=".." subclass=".." protocol=".." vendor-id=".." product-id=".."/> entry.
 * A missing attribute matches any value; numbers are decimal or 0x-hex.
 */
public final class DeviceFilter {
    /**
     * getDeviceFilters walks the XML once and turns each usb-device tag into an immutable filter,
     * with -1 standing for an absent attribute; matches then tests a UsbDevice against one filter.
     * A parse error is logged, and the filters read up to that point are still returned.
     */
    private static final String TAG = "DeviceFilter";

    private final int mVendorId;
    private final int mProductId;
    private final int mClass;
    private final int mSubclass;
    private final int mProtocol;

    private DeviceFilter(int vendorId, int productId, int clasz, int subclass, int protocol) {
        mVendorId = vendorId;
        mProductId = productId;
        mClass = clasz;
        mSubclass = subclass;
        mProtocol = protocol;
    }

    public static List<DeviceFilter> getDeviceFilters(Context context, int deviceFilterXmlId) {
        List<DeviceFilter> filters = new ArrayList<>();
        XmlResourceParser parser = context.getResources().getXml(deviceFilterXmlId);
        try {
            for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
                if (type == XmlPullParser.START_TAG && "usb-device".equals(parser.getName())) {
                    filters.add(new DeviceFilter(intAttribute(parser, "vendor-id"), intAttribute(parser, "product-id"),
                            intAttribute(parser, "class"), intAttribute(parser, "subclass"), intAttribute(parser, "protocol")));
                }
            }
        } catch (XmlPullParserException | IOException e) {
            Log.e(TAG, "getDeviceFilters:", e);
        } finally {
            parser.close();
        }
        return filters;
    }

    private static int intAttribute(XmlPullParser parser, String name) {
        String value = parser.getAttributeValue(null, name);
        if (TextUtils.isEmpty(value)) {
            return -1;
        }
        return value.startsWith("0x") ? (int) Long.parseLong(value.substring(2), 16) : Integer.parseInt(value);
    }

    /**
     * The ids must match, and the class triple must match the device's own or one of its
     * interfaces'.
     */
    public boolean matches(UsbDevice device) {
        if ((mVendorId != -1 && device.getVendorId() != mVendorId)
                || (mProductId != -1 && device.getProductId() != mProductId)) {
            return false;
        }
        if (matches(device.getDeviceClass(), device.getDeviceSubclass(), device.getDeviceProtocol())) {
            return true;
        }
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface intf = device.getInterface(i);
            if (matches(intf.getInterfaceClass(), intf.getInterfaceSubclass(), intf.getInterfaceProtocol())) {
                return true;
            }
        }
        return false;
    }

    private boolean matches(int clasz, int subclass, int protocol) {
        return (mClass == -1 || clasz == mClass) && (mSubclass == -1 || subclass == mSubclass)
                && (mProtocol == -1 || protocol == mProtocol);
    }
}
