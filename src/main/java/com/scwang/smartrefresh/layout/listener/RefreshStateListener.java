/*
 * Combines HeaderListener and FooterListener with paired header and footer callbacks: start,
 * moving, released and finish. Each receives the header or footer plus its sizes or a success
 * flag. Implementations may rename the parameters, as RefreshListenerAdapter does with
 * headerHeight, because Java matches overrides by type.
 */
package com.scwang.smartrefresh.layout.listener;

import com.scwang.smartrefresh.layout.api.RefreshFooter;
import com.scwang.smartrefresh.layout.api.RefreshHeader;

/**
 * 加载头/加载尾 状态变化监听器 - 包含代码内部调用相应状态变化事件
 */
public interface RefreshStateListener extends HeaderListener, FooterListener {

    void onHeaderStart(RefreshHeader header, int height, int extendHeight);

    void onFooterStart(RefreshFooter footer, int height, int extendHeight);

    void onHeaderFinish(RefreshHeader header, boolean success);

    void onFooterMoving(RefreshFooter footer, boolean isDragging, float percent, int offset, int height, int extendHeight);

    void onFooterReleased(RefreshFooter footer, int height, int extendHeight);

    void onHeaderReleased(RefreshHeader header, int height, int extendHeight);

    void onFooterFinish(RefreshFooter footer, boolean success);

    void onHeaderMoving(RefreshHeader header, boolean isDragging, float percent, int offset, int height, int extendHeight);
}
