/*
 * Draws an orange selection rectangle over the screenshot and lets the user resize it by dragging
 * two square handle bitmaps. x1,y1 and x2,y2 are the top-left corners of the handles. onDraw turns
 * them into a Rect through the handle centres, and the getters return that Rect shrunk by 3 px per
 * side. SelectActivity calls setDim and then resizeHandles, which set the screen bounds and handle
 * size that touches and drawing depend on.
 */
package com.melsavio.copyandpaste;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

public class SelectView extends View {
	Rect rectangle;
	int cameraWidth,cameraHeight;
	Button b;
	private Bitmap handle1, handle2;
	/**
	 * Top-left corners of handle1 and handle2 in view pixels; either handle may end up left or
	 * right, and onDraw orders them.
	 */
	int x1 = 10;
	int y1 = 10;
	int x2 = 20;
	int y2 = 20;
    int startTouchX1, startTouchY1, startTouchX2, startTouchY2,butX,butY;
    boolean touch1 = false;
    boolean touch2 = false;
    boolean copy = false;
    boolean started = false;
    boolean visible = false;
    /**
     * Overwritten in every onDraw before they are used.
     */
    int left = x1;
    int top = y1;
    int right = x2;
    int bottom = y2;
    int pHandleSize;
    boolean pTranslucentHandles;
    boolean pHideHandles;
    
    public SelectView(Context context)  {
        super(context);
        // initSelect creates the Rect that onDraw fills and the getters read; field initialisers
        // have already run, so started is false here.
        if(!started)
            initSelect(context);
        started = true;
    }
    public SelectView(Context context, AttributeSet set) {
        super(context, set);
        if(!started)
            initSelect(context);
        started = true;
    }
    
    public void setDim(int w, int h, int pHandleSize, boolean pTranslucentHandles, boolean pHideHandles) {
    	cameraWidth = w;
    	cameraHeight = h;
        // The handles start at one third and two thirds of each side; on 480x800 that puts them at
        // (160,266) and (320,533).
        x1 = (int) (w/3.0f);
    	x2 = (int) (2*w/3.0f);
    	y1 = (int) (h/3.0f);
    	y2 = (int) (2*h/3.0f);
    	this.pHandleSize = pHandleSize;
    	this.pTranslucentHandles = pTranslucentHandles;
    	this.pHideHandles = pHideHandles;
    	
    	// Controlling the handle settings
    	if (pTranslucentHandles) {
        	handle1 = BitmapFactory.decodeResource(getResources(), R.drawable.handle1);
            handle2 = BitmapFactory.decodeResource(getResources(), R.drawable.handle1);
        } else {
        	handle1 = BitmapFactory.decodeResource(getResources(), R.drawable.handle);
            handle2 = BitmapFactory.decodeResource(getResources(), R.drawable.handle);
        }
    	
    }
    
    public void resizeHandles() {
    	// Handle side is the screen width divided by pHandleSize, e.g. 480/5 gives 96 px, so a
    	// larger setting gives smaller handles; scaling starts from the bitmaps that setDim
    	// loaded.
    	int width = (int) (cameraWidth/(1.0*pHandleSize));
    	handle1 = Bitmap.createScaledBitmap(handle1, width, width, false);
    	handle2 = Bitmap.createScaledBitmap(handle2, width, width, false);
    }
 
    public void initSelect(Context c) {
        rectangle = new Rect();
        handle1 = BitmapFactory.decodeResource(getResources(), R.drawable.handle);
        handle2 = BitmapFactory.decodeResource(getResources(), R.drawable.handle);
    }
    
    /**
     * Each side moves 3 px inward, which clears the inner half of the 5 px stroke.
     */
    public int getL() {
    	// Values come from the last onDraw; before the first draw the Rect is all zeros.
    	return rectangle.left+3;
    }
    
    public int getT() {
    	return rectangle.top+3; 
    }
    
    public int getR() {
    	return rectangle.right-3;
    }
    
    public int getB() {
    	return rectangle.bottom-3;
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
    	// Rectangle sides run through the handle centres, and the smaller x becomes left so
    	// crossed handles still give an ordered Rect. With 96 px handles at x 160 and 320, left is
    	// 208 and right 368.
    	if(x1 > x2) {
            left = x2 + (int)(handle2.getWidth()/2.0);
            right =x1 + (int) (handle1.getWidth()/2.0);
        } else {
            left = x1 + (int)(handle1.getWidth()/2.0);
            right = x2 + (int)(handle2.getWidth()/2.0);
        }

        if(y1 > y2) {
            top = y2 + (int)(handle2.getHeight()/2.0);
            bottom =y1 + (int) (handle1.getHeight()/2.0);
        } else {
            top =y1 + (int) (handle1.getHeight()/2.0);
            bottom = y2 + (int) (handle2.getHeight()/2.0);
        }

        rectangle.set(left, top, right, bottom);

        Paint paint = new Paint();
        paint.setColor(Color.argb(255, 255, 162, 0));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(5);

        canvas.drawRect(rectangle, paint);
        // With hiding on, the handles show only while a finger is down, since onTouchEvent sets
        // visible on down and clears it on up or cancel.
        if (pHideHandles) {
        	if (this.visible) {
        		canvas.drawBitmap(handle1, x1, y1, null); // the upper-left handle
        		canvas.drawBitmap(handle2, x2, y2, null); // the bottom-right handle
        	}
        } else {
        	   canvas.drawBitmap(handle1, x1, y1, null); // the upper-left handle
               canvas.drawBitmap(handle2, x2, y2, null); // the bottom-right handle
        }
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int eventaction = event.getAction();
        float posX = event.getX(), posY=event.getY();

        switch (eventaction) {
        case MotionEvent.ACTION_DOWN:
            // Hit-tests each handle's bitmap box; handle1 is tried first, so it wins where the two
            // overlap.
            if(posX>=x1 && posX<=x1+handle1.getWidth() && posY>=y1 && posY<=y1+handle1.getHeight()) {
                touch1 =true;
	    		// Keeps the finger's offset inside the handle, so dragging moves the handle
	    		// without snapping its corner to the finger.
	    		startTouchX1 = (int)posX-x1;
	    		startTouchY1 = (int)posY-y1;
            }  else if(posX>=x2 && posX<=x2+handle2.getWidth() && posY>=y2 && posY<=y2+handle2.getHeight()) {
	    		touch2 =true;
	    		startTouchX2 = (int)posX-x2;
	    		startTouchY2 = (int)posY-y2;
            }
            visible =true;
            break;
        case MotionEvent.ACTION_CANCEL:
        case MotionEvent.ACTION_UP:
            touch1 =false;
	    	touch2 =false;
	    	visible =false;
            break;
        case MotionEvent.ACTION_MOVE:
            if (touch1) {
            	x1 = (int) (posX - startTouchX1);
            	y1 = (int) (posY - startTouchY1);
            	// Keeps the handle's centre on the screen: with a 96 px handle and a 480 px width,
            	// x1 below -47 snaps to -46 (centre 2), and x1 above 431 snaps to 430 (centre
            	// 478).
            	if(x1 < 1 - (int) (handle1.getWidth()/2.0)) {
            		x1 = 2 - (int) (handle1.getWidth()/2.0);
            	} else if(x1 > cameraWidth - 1 - (int) (handle1.getWidth()/2.0)) {
            		x1 = cameraWidth - 2 - (int) (handle1.getWidth()/2.0);
            	}
            	if(y1 < 1 - (int) (handle1.getHeight()/2.0)) {
            		y1 = 2 - (int) (handle1.getHeight()/2.0);
            	} else if(y1 > cameraHeight - 1 - (int) (handle1.getWidth()/2.0)) {
            		y1 = cameraHeight - 2 - (int) (handle1.getWidth()/2.0);
            	}
            }
            else if (touch2) {
            	x2 = (int) (posX - startTouchX2);
            	y2 = (int) (posY - startTouchY2);
            	if(x2 < 1 - (int) (handle2.getWidth()/2.0)) {
            		x2 = 2 - (int) (handle2.getWidth()/2.0);
            	} else if(x2 > cameraWidth - 1-(int) (handle2.getWidth()/2.0)) {
            		x2 = cameraWidth - 2 - (int) (handle2.getWidth()/2.0);
            	}
            	if(y2 < 1-(int) (handle2.getHeight()/2.0)) {
            		y2 = 2 - (int) (handle2.getHeight()/2.0);
            	} else if(y2 > cameraHeight - 1 - (int) (handle2.getWidth()/2.0)) {
            		y2 = cameraHeight - 2 - (int) (handle2.getWidth()/2.0);
            	}
            }
            break;
        }
        // Every event triggers a redraw, and returning true keeps the move and up events of this
        // gesture coming to this view.
        invalidate();
        return true;
    }

}
