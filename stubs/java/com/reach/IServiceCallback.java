// Stand-in for the com.reach ad and tracking SDK (not served): the callback that hands a service object over.
package com.reach;

public interface IServiceCallback<T> {
    void call(T service);
}
