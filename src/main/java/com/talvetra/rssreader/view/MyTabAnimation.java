/*
 * Scales a view about its centre in three linear phases: from full size to the first scale, then
 * to the second, then to the third, each over its own share of the run. With the defaults the view
 * shrinks to 0.7 by a quarter of the way, swells to 1.2 by three quarters and settles at 1.0, and
 * that last scale is held after the end.
 */
package com.talvetra.rssreader.view;

import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;

public class MyTabAnimation extends Animation {
	private double mStep1scale = 0.7; // / <百分比
	private double mStep1Time = 0.25; // / <时间百分比

	private double mStep2scale = 1.2; // / <百分比
	private double mStep2Time = 0.75;// / <时间百分比

	private int mCenterX;// X轴偏移
	private int mCenterY;// Y轴偏移

	private double mStep3scale = 1.0; // / <百分比
	private double mStep3Time = 1;

	/**
	 * 使用默认的动画参数进行初始化
	 */
	public MyTabAnimation() {
	}

	/**
	 * 使用自定义的缩放动画参数进行初始化 主要用于制定动画的缩放以及动画时间间隔
	 * 
	 * @param scale1
	 *            / <缩放因子:第一阶段
	 * @param scale2
	 *            / <缩放因子:第二阶段
	 * @param scale3
	 *            / <缩放因子:第三阶段
	 * @param percent1
	 *            / <缩放阶段:第一阶段(由总权值进行计算)
	 * @param percent2
	 *            / <缩放阶段:第二阶段(由总权值进行计算)
	 * @param percent3
	 *            / <缩放阶段:第三阶段(由总权值进行计算)
	 */
	public MyTabAnimation(double scale1, double scale2, double scale3,
			double percent1, double percent2, double percent3) {
		mStep1scale = scale1;
		mStep2scale = scale2;
		mStep3scale = scale3;
		// The weights are normalised into phase end points; e.g. percents 1, 2, 1 give mStep1Time
		// 0.25 and mStep2Time 0.75, and the last phase always ends at 1.
		mStep1Time = (double) 1 / (percent1 + percent2 + percent3) * percent1;
		mStep2Time = mStep1Time + (double) 1 / (percent1 + percent2 + percent3)
				* percent2;
		mStep3Time = 1;
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		final Matrix matrix = t.getMatrix();
		// Each branch moves linearly between its phase's start and end scale; at the default t=0.5
		// the middle phase gives 0.7 - 0.25/0.5 * (0.7 - 1.2) = 0.95.
		if (interpolatedTime <= mStep1Time) { // 1 -> mStep1scale
			float scaleF = (float) (1 - interpolatedTime / mStep1Time
					* (1 - mStep1scale));
			matrix.setScale(scaleF, scaleF);
		} else if (interpolatedTime <= mStep2Time) { // mStep1scale -> mStep2scale
			float scaleF = (float) (mStep1scale - (interpolatedTime - mStep1Time)
					/ (mStep2Time - mStep1Time) * (mStep1scale - mStep2scale));
			matrix.setScale(scaleF, scaleF);
		} else { // mStep2scale -> mStep3scale
			float scaleF = (float) (mStep2scale - (interpolatedTime - mStep2Time)
					/ (mStep3Time - mStep2Time)
					* (mStep2scale - mStep3scale));
			matrix.setScale(scaleF, scaleF);
		}

		// Moving the centre to the origin before the scale and back after it makes the view scale
		// about its centre rather than its top-left corner.
		matrix.preTranslate(-mCenterX, -mCenterY);
		matrix.postTranslate(mCenterX, mCenterY);
	}

	@Override
	public void initialize(int width, int height, int parentWidth,
			int parentHeight) {

		super.initialize(width, height, parentWidth, parentHeight);

		mCenterX = width / 2;
		mCenterY = height / 2;

		// Keeps the final scale after the end and forces linear timing, replacing any interpolator
		// set earlier, so interpolatedTime equals the elapsed fraction.
		setFillAfter(true);
		setInterpolator(new LinearInterpolator());
	}
}
