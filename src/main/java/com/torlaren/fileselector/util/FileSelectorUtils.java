/*
 * Reports a collection as empty when it is null or holds no elements.
 */
package com.torlaren.fileselector.util;

import java.util.Collection;

/**
 * 文件选择器的工具方法。
 */
public class FileSelectorUtils {

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }
}
