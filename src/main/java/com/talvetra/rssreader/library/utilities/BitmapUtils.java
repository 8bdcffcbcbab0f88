package com.talvetra.rssreader.library.utilities;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;

/**
 * Scaling helpers. Every path that scales recycles the input bitmap, so callers must not draw or
 * reuse it afterwards.
 */
public class BitmapUtils {
	
	/**
	 * 비트맵을 24x24로 Scale 시킨다.
	 */
	public static Bitmap bitmapScale1(Resources resource, int id ) {	
		
		return bitmapScale1(resource, id, Attribute.BITMAP_WIDTH, Attribute.BITMAP_HEIGHT);				
	}

	
	/**
	 * 비트맵을 width x height로 Scale 시킨다.
	 */
	public static Bitmap bitmapScale1(Resources resource, int id, int width, int height){
	
		// decodeResource returns null when id is not a decodable image, and the scaling call below
		// then throws NullPointerException.
		Bitmap bitmap = BitmapFactory.decodeResource(resource, id);
		
		bitmap = bitmapScale1(bitmap, width,  height);
		
		return bitmap;
	}	
	

	
	/**
	 * 비트맵을 24x24로 Scale 시킨다.
	 */

	public static Bitmap bitmapScale1(Bitmap bitmap){
		
		return bitmapScale1(bitmap,  Attribute.BITMAP_WIDTH, Attribute.BITMAP_HEIGHT );
	}
    
   /**
    * 비트맵을 width x height로 Scale 시킨다. 원본 bitmap은 recycle 된다.
    */
	public static Bitmap bitmapScale1(Bitmap bitmap, int width, int height ){
		
		int nHeight = bitmap.getHeight();
		int nWidth = bitmap.getWidth();
		
		Matrix matrix = new Matrix();
		// Each axis is scaled on its own, so aspect ratio is not kept: 48x32 to 24x24 scales by
		// 0.5 and 0.75. A zero-sized source makes these values infinite.
		float scaleW = (float)width / (float)nWidth ; 
		float scaleH = (float)height / (float)nHeight ; 
		
		matrix.setScale(scaleW, scaleH);
		
		Bitmap resBitmap = Bitmap.createBitmap(bitmap,0, 0, nWidth, nHeight,matrix, true);
		
		if (resBitmap != bitmap) {
			bitmap.recycle();
		}
	
		return resBitmap;		
	} 
	
	
	/**
	 * Bitmap 을 24 x 24 로 Scale시킨후 BitmapDrawable을 얻는다.
	 */
	public static BitmapDrawable bitmapScale2(Resources resource, int id ) {			
		BitmapDrawable bitmapDraw = null;
		Bitmap bitmap = null;
		bitmap = BitmapFactory.decodeResource(resource, id);		
		bitmapDraw = bitmapScale2(bitmap, Attribute.BITMAP_HEIGHT, Attribute.BITMAP_WIDTH);
		return bitmapDraw;
	}
	
	/**
	 * Bitmap 을 width x height로 Scale시킨후 BitmapDrawable 얻는다.
	 */
	public static BitmapDrawable bitmapScale2(Resources resource, int id, int width, int height) {
		Bitmap bitmap = BitmapFactory.decodeResource(resource, id);
		BitmapDrawable bitmapDraw = bitmapScale2(bitmap, width, height);
		
		return bitmapDraw;
	}
	
	/**
	 * Bitmap 을 24 x 24로 Scale시킨후 BitmapDrawable 얻는다.
	 */
	public static BitmapDrawable bitmapScale2(Bitmap bitmap) {		
		return bitmapScale2(bitmap, Attribute.BITMAP_HEIGHT, Attribute.BITMAP_WIDTH);
	}
	
	/** 
	 * Bitmap 을 width x height로 scale시킨후 BitmapDrawable 얻는다.
	 */
	private static BitmapDrawable bitmapScale2(Bitmap bitmap, int width, int height) {
		Bitmap scaleBmp = bitmapScale1(bitmap, width, height);			
		  
		return new BitmapDrawable(scaleBmp);
	}

	/**
	 *  Bitmap 을 비율을 유지한 채 maxSize 기준으로 Scale 시킨다.
	 *  width 와 height 중 긴 쪽을 maxSize 에 맞춘다.
	 *  minSize 가 maxSize 이상이면 minSize 를 기준 크기로 쓴다.
	 *  원본의 크기가 작은 경우는 bitmap을 그대로 돌려준다.   
	 */
	public static Bitmap scaleWithRatio(Bitmap bitmap, int maxSize, int minSize) {				

		
		// The effective bound is the larger of maxSize and minSize; minSize is used nowhere else.
		if(maxSize<=minSize) maxSize = minSize; // maxSize 쪽이 더 큰 size이여야 한다.
		
		// The same object comes back unrecycled, so the caller still owns it.
		if(bitmap.getWidth() <= maxSize && bitmap.getHeight() <= maxSize ){
			// 원본의 크기가 작을때는 bitmap을 그대로 돌려준다.
			return bitmap; 
		}
		
		
		Bitmap resBitmap  =  null;        
	   
		int nWidth, nHeight;
	               
        nWidth = bitmap.getWidth();
        nHeight = bitmap.getHeight();
                	
        float scale; 
 
        // The longer side is fitted, so both stay within maxSize. 800x600 with maxSize 400 scales
        // by 0.5 to 400x300, and 500x1000 scales by 0.4 to 200x400.
        if (nWidth >= nHeight ) {            	
    		scale = (float)maxSize / nWidth;
        }else {                	
      		scale = (float)maxSize / nHeight ;                	  			
        }
        
        Matrix matrix = new Matrix();
        
        matrix.setScale(scale, scale);
        
    	resBitmap = Bitmap.createBitmap(bitmap,0, 0, nWidth, nHeight,matrix, true);    	
       		
       	bitmap.recycle();
       		
		return resBitmap;     	                                	        
    }

}
