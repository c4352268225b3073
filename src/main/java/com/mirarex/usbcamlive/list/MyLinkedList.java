/*
 * Only add, remove(int), isEmpty and clear take the list's lock. Other LinkedList methods, such as
 * get or iteration, are not synchronized here.
 */
package com.mirarex.usbcamlive.list;

import java.util.LinkedList;

/**
 * 编码线程添加、推流线程取出的帧集合，各操作互斥
 */
public class MyLinkedList<E> extends LinkedList<E> {

    @Override
    public synchronized boolean add(E e) {
        return super.add(e);
    }

    @Override
    public synchronized E remove(int index) {
        return super.remove(index);
    }

    @Override
    public synchronized boolean isEmpty() {
        return super.isEmpty();
    }

    @Override
    public synchronized void clear() {
        super.clear();
    }
}
