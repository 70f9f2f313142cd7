// Stand-in for SmartRefreshLayout's AppBarOffsetListener (not served by any registry): the callback AppBarHelper calls.
package com.scwang.smartrefresh.layout.listener;

public interface AppBarOffsetListener {

    void onOffsetChanged(boolean reachHeader, boolean reachFooter);
}
