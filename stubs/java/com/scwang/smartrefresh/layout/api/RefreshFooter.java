// Stand-in for SmartRefreshLayout 1.x's RefreshFooter (not served by any registry): the repo uses it only as a parameter type.
package com.scwang.smartrefresh.layout.api;

public interface RefreshFooter {
}
