/*
 * Paints the light grey background cells for one span of the day grid under the timeline header.
 * The constructor copies the start and end calendars, and the two "whole" flags pick one of three
 * layouts at paint time. timelineModel maps each calendar to an x pixel offset from its origin
 * date. The cells are a fixed 25 pixels wide, or 26 in the week view, with a one-pixel gap between
 * adjacent cells.
 */
package org.fenbevo.ui.gantt2.viewer;

import java.util.Calendar;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Graphics;
import org.fenbevo.ui.resources.ColorUtils;

/**
 * 绘制表格背景颜色的Figure 年月日下边表格部分
 */
public class DaysBackgroundFigure extends Figure {
	/** 天刻度格宽度 **/
	private static final int DAYS_WIDTH = 25;

	/** 星期视图下的天刻度格宽度 **/
	private static final int DAYS_OF_WEEK_WIDTH = 26;

	private TimelineModel timelineModel;

	/** 当前日历 **/
	private Calendar      currentStartCalendar;
	private Calendar      currentEndCalendar;

	/** 是否画满区域 **/
	private boolean       isWholeStart;
	private boolean       isWholeEnd;

	private boolean       isDaysOfWeek;

	/** 绘制区域高度 **/
	private int           height;

	/**
	 * Both calendars are cloned, so a caller that later changes its own calendars does not move
	 * what is painted.
	 */
	public DaysBackgroundFigure(TimelineModel timelineModel,
			Calendar currentStartCalendar, Calendar currentEndCalendar,
			boolean isStartFull, boolean isEndFull, int height,
			boolean isDaysOfWeek) {
		super();
		this.timelineModel = timelineModel;
		this.currentStartCalendar = (Calendar) currentStartCalendar.clone();
		this.currentEndCalendar = (Calendar) currentEndCalendar.clone();
		this.isWholeStart = isStartFull;
		this.isWholeEnd = isEndFull;
		this.height = height;
		this.isDaysOfWeek = isDaysOfWeek;
	}

	@Override
	protected void paintFigure(Graphics graphics) {
		int width = DAYS_WIDTH;
		if(isDaysOfWeek){
			width = DAYS_OF_WEEK_WIDTH;
		}

		// The pixel positions depend on the model's current scale and origin each time the figure
		// is painted.
		int startX = getXByCalendar(currentStartCalendar);
		int endX = getXByCalendar(currentEndCalendar);

		graphics.setBackgroundColor(ColorUtils.getColor("#f7f7f7"));
		graphics.setForegroundColor(ColorConstants.white);
		
		if (isWholeStart && isWholeEnd) { // 当start与end都等于天的起始、结束时间时
			// Always two full cells: for example, with startX 0 and width 25, the cells span 0–25
			// and 26–51, whatever endX is.
			graphics.fillRectangle(startX, 0, width, height);
			graphics.fillRectangle(startX + width + 1, 0, width, height);
		} else if (isWholeStart && !isWholeEnd) { // 当start为天的起始时间、end没到结束时间时
			// 若不足一天，则只绘制一格
			if (endX - startX<=width) {
				// If the span fits in one cell, only that part is filled. With width 25, startX 0
				// and endX 40, one full cell is filled at 0, then a 14-pixel block at 26.
				graphics.fillRectangle(startX, 0, endX - startX, height);
				
			}else{
				graphics.fillRectangle(startX, 0, width, height);
				if(endX - startX > (width + 1)){
					graphics.fillRectangle(startX + width + 1, 0, endX - startX - width - 1, height);
				}
			}
		} else if (!isWholeStart && isWholeEnd) { // 当start没有到开始时间、end到结束时间时
			if(endX - startX <= width){
				// Here the full cell is aligned to the end. With startX 0 and endX 40, a 14-pixel
				// block is filled at 0, then a full cell at 15–40. When neither edge is whole,
				// nothing is painted.
				graphics.fillRectangle(startX, 0, endX - startX, height);
			}else{
				if(endX - startX > (width + 1) ){
					graphics.fillRectangle(startX, 0, endX - startX - width - 1, height);
				}
				
				graphics.fillRectangle(endX - width, 0, width, height);
			}
			
		}
	}

	/**
	 * 获取日历在X轴上的像素位置
	 */
	private int getXByCalendar(Calendar calendar) {
		// Converts the time since the model's origin date into pixels, so dates before the origin
		// give values that depend on how getPixelsFromMillis treats negative input.
		return timelineModel
				.getPixelsFromMillis(calendar.getTimeInMillis()
						- timelineModel.getOriginDate().getTimeInMillis());
	}

}
