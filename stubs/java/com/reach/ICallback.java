// Stand-in for the com.reach ad SDK (not served): the callback a native ad calls when it has loaded (0 = loaded).
package com.reach;

public interface ICallback {
    void call(int resultCode);
}
