/*
 * Declares getters and setters for a chart's size, margins, padding, colours, text, stroke, dots,
 * series and columns, plus reset and scaleValue. Labels, names, title, row count, capacity, total,
 * scale, label count, speed, alpha, corner radius, and the line, grid, label and background
 * colours can only be read here. isEnabled and isVisible also have no setter.
 */
package com.cn21.calendar.ui.yadview;

public interface ChartSettings {

	int getDuration();

	int getOrder();

	String[] getLabels();

	int getRadius();

	int getSize();

	int getCapacity();

	int getOffset();

	int getTotal();

	int getIndex();

	int getStep();

	float getScale();

	int getLabelCount();

	int getLabelColor();

	int getLimit();

	int getWidth();

	float getRatio();

	float getStrokeWidth();

	int getHeight();

	int getMode();

	float scaleValue(float value);

	int getGridColor();

	void setDuration(int duration);

	void setFilled(boolean filled);

	String getTitle();

	void setRatio(float ratio);

	void setOrder(int order);

	/**
	 * setAnimated and setAutoScale have no matching getter in this interface.
	 */
	void setAnimated(boolean animated);

	int getPadding();

	void setStrokeWidth(float strokeWidth);

	void setRadius(int radius);

	void setAutoScale(boolean autoScale);

	int getLineColor();

	void setTextSize(float textSize);

	void setSize(int size);

	int getFillColor();

	void setOffset(int offset);

	void setIndex(int index);

	boolean isFilled();

	int getTextColor();

	void setStep(int step);

	int getMarginTop();

	void setLimit(int limit);

	float getTextSize();

	void setWidth(int width);

	void setHeight(int height);

	boolean isEnabled();

	int getMarginLeft();

	void setMode(int mode);

	int getMarginBottom();

	void setPadding(int padding);

	int getMarginRight();

	void setTextColor(int textColor);

	int getBackgroundColor();

	void setMarginTop(int marginTop);

	float getSpeed();

	void setMarginLeft(int marginLeft);

	void setMarginBottom(int marginBottom);

	boolean isVisible();

	int getBorderColor();

	void setMarginRight(int marginRight);

	int getSeriesCount();

	void setBorderColor(int borderColor);

	int getDotSize();

	void setSeriesCount(int seriesCount);

	float getCornerRadius();

	void setDotSize(int dotSize);

	void reset();

	void setHighlightColor(int highlightColor);

	float getAlpha();

	void setFillColor(int fillColor);

	int getHighlightColor();

	void setColumnCount(int columnCount);

	int getColumnCount();

	String[] getNames();

	int getRowCount();
}
