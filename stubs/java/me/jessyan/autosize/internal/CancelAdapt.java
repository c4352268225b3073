// Stands in for AndroidAutoSize's me.jessyan.autosize.internal.CancelAdapt: the marker that exempts an activity from screen adaptation.
package me.jessyan.autosize.internal;

public interface CancelAdapt {
}
