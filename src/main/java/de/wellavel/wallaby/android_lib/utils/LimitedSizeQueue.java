package de.wellavel.wallaby.android_lib.utils;

import java.util.ArrayDeque;

/**
 * Queue that keeps only the newest maxSize entries: each add past that drops the oldest. It
 * iterates oldest first.
 */
public class LimitedSizeQueue<E> extends ArrayDeque<E> {
    private final int maxSize;

    public LimitedSizeQueue(int maxSize) {
        this.maxSize = maxSize;
    }

    @Override
    public boolean add(E element) {
        super.add(element);
        while (size() > maxSize) {
            removeFirst();
        }
        return true;
    }
}
