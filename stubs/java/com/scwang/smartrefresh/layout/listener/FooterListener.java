// Stand-in for the SmartRefreshLayout listener that RefreshStateListener extends (not served by any registry):
// the load-more callback.
package com.scwang.smartrefresh.layout.listener;

public interface FooterListener extends OnLoadMoreListener {
}
