// Stand-in for ICommonAllUtils: the common type of IJSONO and IJSONA.
package com.bh.icommonallutil;

public interface IJSONOA {
}
