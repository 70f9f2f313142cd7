// Stand-in for SmartRefreshLayout 1.x's RefreshKernel (not served by any registry): only the member the repo calls.
package com.scwang.smartrefresh.layout.api;

public interface RefreshKernel {

    RefreshLayout getRefreshLayout();
}
