package com.alvavia.unifivideo.util;

import java.util.Locale;

/**
 * Generic object cache implementation.
 *
 * @param <T>
 */
public class Cache<T> {
    private final int _maxCapacity;
    private int _storedObjectsCount;
    private Object[] _cache = null;
    private long _requestsCount;
    private long _hitsCount;
    private final String _name;
    private final boolean _doLogs = false;

    public Cache(String name, int maxCapacity) {
        _name = name;
        _maxCapacity = maxCapacity;
        // The array starts with one slot and grows on demand, never past _maxCapacity.
        _cache = new Object[1];
        _storedObjectsCount = 0;
        _requestsCount = 0;
        _hitsCount = 0;
    }

    // Synchronized is set because multithreaded enviroment can advance _requestsCount and _hitsCount values and 
    // and it will prevent losts of statistic
    public synchronized T pop() {
        // Every call counts as a request; only calls that return a stored object count as hits.
        _requestsCount++;

        if (_storedObjectsCount == 0) {
            return null;
        }

        // take the most recently stored object
        T obj = (T) _cache[_storedObjectsCount - 1];
        // Clearing the slot stops the cache from keeping a popped object reachable.
        _cache[_storedObjectsCount - 1] = null;
        _storedObjectsCount--;

        _hitsCount++;

        return obj;
    }

    public synchronized void push(T obj) {
        if (_storedObjectsCount == _cache.length) { // buffer is full => must be grown
            if (_cache.length == _maxCapacity) // reach max storage size => skip new element
            {
                // At max capacity the pushed object is dropped without notice.
                return;
            }

            // grow the buffer by half of its size, capped at the max capacity
            int newSize = _cache.length + (_cache.length + 1) / 2;
            if (newSize >= _maxCapacity)
                newSize = _maxCapacity;

            Object[] newBuf = new Object[newSize];
            System.arraycopy(_cache, 0, newBuf, 0, _cache.length);
            _cache = newBuf;
        }

        _cache[_storedObjectsCount] = obj;
        _storedObjectsCount++;
    }

    @Override
    public String toString() {
        // The hit percentage is forced to 0 before any request so it never divides by zero.
        return String.format(Locale.US, "S: %3d/%-3d=%2d%%; E: %7d/%-7d=%2d%%; N: %s",
                _storedObjectsCount,
                _cache.length,
                _storedObjectsCount * 100 / _cache.length,
                _hitsCount,
                _requestsCount,
                _requestsCount == 0 ? 0L : _hitsCount * 100L / _requestsCount,
                _name
        );
    }
}
