package com.cyrovio.mailapp.view.CN21.elrario.badge.core.style;

import android.graphics.Canvas;
import android.graphics.Rect;

import com.cyrovio.mailapp.view.CN21.elrario.badge.info.base.BadgeInfo;

/**
 * 角标绘制任务的接口
 */
public interface BadgeDrawer {

    /**
     * 绘制
     * @param canvas 画布
     * @param bound 控件的外边界
     * @param info 信息类
     */
    void draw(Canvas canvas, Rect bound, BadgeInfo info);

}
