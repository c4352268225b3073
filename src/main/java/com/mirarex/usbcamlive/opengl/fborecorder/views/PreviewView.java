/*
 * Turns touches on a TextureView into moves and resizes of an inset image drawn by a YuvNode, and
 * into messages for an owning Handler. The owner's setters supply the sizes, start point, node and
 * Handler that onTouchEvent reads, so they must be called before touches arrive. A one-finger drag
 * that starts near the last touch point moves the inset, a two-finger pinch resizes it in steps
 * and reports the size as message 4, and two taps within 300 ms send message 2 on release. While
 * settings are shown, each first-finger press only sends message 5. The timer thread and
 * onTouchEvent share the click state under the view's lock.
 */
package com.mirarex.usbcamlive.opengl.fborecorder.views;

import android.content.Context;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.ViewTreeObserver;

import com.mirarex.usbcamlive.opengl.fborecorder.render.gl.YuvNode;

import java.util.Timer;
import java.util.TimerTask;

public class PreviewView extends TextureView {

    private static final String TAG = "PreviewView";

    //触摸检查，防抖time,单击和双击时间间隔,小块图像跟随触摸点最小移动距离
    private static final int MAX_LONG_PRESS_TIME = 300;

    /**
     * Pinch threshold in pixels: the finger distance must differ from the pinch start by at least
     * this much before a 20-by-10 resize step. It is static, so setViewSize changes it for every
     * instance: 180 for 1920x1080, 210 for 1280x720, 240 for 640x480, and unchanged for other
     * sizes.
     */
    private static int MIN_MOVE_FOR_CLICK = 180;

    //getViewSize  设置view size
    private int viewWidth, viewHeight;

    /**
     * Current inset size in pixels. setScalesSize sets it, and pinches change it in steps of 20
     * wide and 10 high.
     */
    private int scalesWidth, scalesHeight;

    //屏幕size
    private int previewViewWidth, previewViewHeight;

    //过渡参数
    private int move_x, move_y;

    /**
     * Floors below which a pinched inset size is not copied into lowResolutionWidth and
     * lowResolutionHeight.
     */
    private static final int minScalesWidth = 600, minScalesHeight = 360;

    /**
     * Half-extents of the press hit box around mPrePoint on views other than 1920x1080. They are
     * static, so a pinch that leaves the inset at or above 600x360 widens the box for all
     * instances.
     */
    private static int lowResolutionWidth = 600,lowResolutionHeight = 360;

    /**
     * Last touch position. It is the centre of the press hit test and the reference for each drag
     * delta, and setPrePoint seeds it.
     */
    private final PointF mPrePoint = new PointF();

    /**
     * Set when a second tap lands inside the double-tap window; ACTION_UP acts on it and clears
     * it.
     */
    private boolean isSwap = false;

    private boolean isTouch = false;    //单触

    private boolean isMultiTouch = false;   //多触

    /**
     * True only during a one-finger drag. A second finger clears it, so going back to one finger
     * does not resume the drag until a new press.
     */
    private boolean isSignalTouch = false;  //单触触发小图跟随

    /**
     * Holds 0, 1 or 2. The timer resets it, or it is reset as soon as a second tap is handled.
     */
    private int clickCount = 0; //双击

    private long firstClickTime = 0, secondClickTime = 0;   //双击时间差

    private float startDist = 0, currentDist = 0;   //多触两点间距离

    private boolean isRatio = false;    //是否全尺寸

    private boolean isSettingShow = false;

    private YuvNode yuvNode;

    private Handler handler;

    private Timer timer = null;

    private boolean isTimerStart = false;

    /**
     * Alternates between 1 and 2; each double-tap release sends the current value and then flips
     * it.
     */
    private int switchImage = 1;


    public PreviewView(Context context) {
        super(context);
    }

    public PreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PreviewView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setDisplayMode(boolean isRatio){
        this.isRatio = isRatio;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public void setDisplayMetrics(DisplayMetrics dm) {
        previewViewWidth = dm.widthPixels;
        previewViewHeight = dm.heightPixels;
    }

    public void setYuvNode(YuvNode yuvNode) {
        this.yuvNode = yuvNode;
    }

    /**
     * Stores the view size and picks the pinch threshold. onTouchEvent matches the same exact
     * sizes to choose the press hit box and the drag scaling.
     */
    public void setViewSize(int width, int height) {
            this.viewWidth = width;
            this.viewHeight = height;
        if (viewWidth == 1920 && viewHeight == 1080){
            MIN_MOVE_FOR_CLICK = 180;
        }
        if (viewWidth == 1280 && viewHeight == 720){
            MIN_MOVE_FOR_CLICK = 210;
        }
        if (viewWidth == 640 && viewHeight == 480){
            MIN_MOVE_FOR_CLICK = 240;
        }
    }

    public void setScalesSize(int width, int height) {
        this.scalesWidth = width;
        this.scalesHeight = height;
    }

    public void setPrePoint(float x, float y) {
        mPrePoint.x = x;
        mPrePoint.y = y;
    }

    public void setSettingState(boolean isSettingShow) {
        this.isSettingShow = isSettingShow;
    }

    //获取view的实际size
    private void getViewSize() {
        // Reads the laid-out size once: the listener removes itself on its first layout callback
        // and then overwrites viewWidth and viewHeight.
        final PreviewView previewView = this;
        ViewTreeObserver vTree = previewView.getViewTreeObserver();
        vTree.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                previewView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                viewWidth = previewView.getWidth();
                viewHeight = previewView.getHeight();
            }
        });
    }

    private void startTimer() {
        // A new Timer per first tap; the TimerTask runs on the timer thread and resets click state
        // under the view's lock, as onTouchEvent changes it, then ends its timer.
        timer = new Timer();
        //启动计时器
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                synchronized (PreviewView.this) {
                    clickCount = 0;
                    firstClickTime = 0;
                    secondClickTime = 0;
                    isTimerStart = false;
                    timer.cancel();
                }
            }
        }, MAX_LONG_PRESS_TIME);
        // Set after scheduling; ACTION_DOWN checks it so that only one timer is pending at a time.
        isTimerStart = true;
    }

    /**
     * Runs under the same lock as the timer task and always returns true, so the view receives
     * every event of the gesture.
     */
    @Override
    public synchronized boolean onTouchEvent(MotionEvent event) {

        // Masking strips the pointer index, so a press or release of any extra finger matches
        // ACTION_POINTER_DOWN or ACTION_POINTER_UP.
        int action = event.getAction() & MotionEvent.ACTION_MASK;

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // While settings are shown, the press is only forwarded as message 5: no drag
                // starts and no tap is counted.
                if (isSettingShow) {
                    Message msg = new Message();
                    msg.what = 5;
                    handler.sendMessage(msg);
                } else {

                    // A press starts a drag only if it lies within scalesWidth horizontally and
                    // scalesHeight vertically of mPrePoint. Example: mPrePoint (800,400) with a
                    // 600x360 inset accepts x from 200 to 1400 and y from 40 to 760.
                    if (this.viewWidth == 1920 && this.viewHeight == 1080) {
                        if (event.getX() < mPrePoint.x - scalesWidth || event.getX() > mPrePoint.x + scalesWidth
                                || event.getY() < mPrePoint.y - scalesHeight || event.getY() > mPrePoint.y + scalesHeight) {
                            //do nothing...
                        } else {
                            mPrePoint.x = event.getX();
                            mPrePoint.y = event.getY();
                            isTouch = true;
                            isSignalTouch = true;
                        }
                    } else {
                        if (event.getX() < mPrePoint.x - lowResolutionWidth || event.getX() > mPrePoint.x + lowResolutionWidth
                                || event.getY() < mPrePoint.y - lowResolutionHeight || event.getY() > mPrePoint.y + lowResolutionHeight) {
                            //do nothing...
                        } else {
                            mPrePoint.x = event.getX();
                            mPrePoint.y = event.getY();
                            isTouch = true;
                            isSignalTouch = true;
                        }
                    }

                    // Taps are counted even when the press misses the hit box.
                    clickCount++;
                    if (clickCount == 1) {
                        if (!isTimerStart) {
                            startTimer();
                        }
                        firstClickTime = System.currentTimeMillis();
                    } else if (clickCount == 2) {
                        if (isTimerStart) {
                            if (timer != null) {
                                timer.cancel();
                            }
                            isTimerStart = false;
                        }
                        secondClickTime = System.currentTimeMillis();
                        long secondsBetweenFingerClicks = secondClickTime - firstClickTime;
                        // Example: taps at t and t+250 ms give 250 <= 300, so isSwap is set and
                        // the switch message goes out on release.
                        if (secondsBetweenFingerClicks <= MAX_LONG_PRESS_TIME) {
                            isSwap = true;
                        }
                        clickCount = 0;
                        firstClickTime = 0;
                        secondClickTime = 0;
                    }
                }
                break;
            // startDist stays fixed for the rest of the pinch, so once the change passes the
            // threshold, every further move event applies another step.
            case MotionEvent.ACTION_POINTER_DOWN:
                isMultiTouch = true;
                isSignalTouch = false;
                startDist = distance(event);
                break;
            case MotionEvent.ACTION_MOVE:
                if (isTouch) {
                    // Moves outside the screen size given by setDisplayMetrics are ignored.
                    if (event.getX() < 0 || event.getX() > previewViewWidth || event.getY() < 0 || event.getY() > previewViewHeight) {
                        break;
                    }
                    if (yuvNode != null) {
                        if (isMultiTouch) {
                            currentDist = distance(event);
                            if (currentDist > startDist) {
                                // Grow step: add 20x10, and keep it only if a Handler is set, the
                                // inset stays within half the view, and offset plus size stays
                                // inside the view; otherwise undo it. Example on 1920x1080 with
                                // 900x500 and offset 0: 920 <= 960 and 510 <= 540, so message 4
                                // carries 920 and 510.
                                if ((currentDist - startDist) >= MIN_MOVE_FOR_CLICK) {
                                    scalesWidth += 20;
                                    scalesHeight += 10;
                                    move_x = scalesWidth + yuvNode.getOffsetX();
                                    move_y = scalesHeight + yuvNode.getOffsetY();
                                    if (handler != null && scalesWidth <= (viewWidth * 0.5) && scalesHeight <= (viewHeight * 0.5)
                                            && move_x <= viewWidth && move_y <= viewHeight) {
                                        Message msg = new Message();
                                        msg.what = 4;
                                        msg.arg1 = scalesWidth;
                                        msg.arg2 = scalesHeight;
                                        handler.sendMessage(msg);
                                    } else {
                                        scalesWidth -= 20;
                                        scalesHeight -= 10;
                                    }
                                }
                            } else if (currentDist < startDist) {
                                // A shrink step keeps the inset at least a quarter of the view
                                // width and 30% of its height; on 1280x720 those floors are 320
                                // and 216.
                                if ((startDist - currentDist) >= MIN_MOVE_FOR_CLICK) {
                                    scalesWidth -= 20;
                                    scalesHeight -= 10;
                                    if (handler != null && scalesWidth >= (viewWidth * 0.25) && scalesHeight >= (viewHeight * 0.3)) {
                                        Message msg = new Message();
                                        msg.what = 4;
                                        msg.arg1 = scalesWidth;
                                        msg.arg2 = scalesHeight;
                                        handler.sendMessage(msg);
                                    } else {
                                        scalesWidth += 20;
                                        scalesHeight += 10;
                                    }
                                }
                            }

                            // The press hit box for other resolutions follows the inset size, but
                            // only while the size is at or above 600x360.
                            if (scalesWidth >= minScalesWidth) {
                                lowResolutionWidth = scalesWidth;
                            }
                            if (scalesHeight >= minScalesHeight) {
                                lowResolutionHeight = scalesHeight;
                            }
                        } else {
                            // Drag: the finger delta since the last event is scaled down on the
                            // smaller known resolutions, added to the node's offset, and clamped
                            // so the inset stays inside the view.
                            if (isSignalTouch) {
                                move_x = (int) (event.getX() - mPrePoint.x);
                                move_y = (int) (event.getY() - mPrePoint.y);
                                // Only deltas beyond 10 px are scaled. For example, a 40 px move
                                // becomes 30 on 1280x720 and 16 on 640x480, while an 8 px move
                                // passes unchanged.
                                if (this.viewWidth == 1280 && this.viewHeight == 720) {
                                    if (move_x > 10 || move_x < -10) {
                                        move_x = (int) (move_x * 0.75D);
                                    }
                                    if (move_y > 10 || move_y < -10) {
                                        move_y = (int) (move_y * 0.75D);
                                    }
                                } else {
                                    if (this.viewWidth == 640 && this.viewHeight == 480) {
                                        if (move_x > 10 || move_x < -10) {
                                            move_x = (int) (move_x * 0.4D);
                                        }
                                        if (move_y > 10 || move_y < -10) {
                                            move_y = (int) (move_y * 0.4D);
                                        }
                                    }
                                }
                                move_x += yuvNode.getOffsetX();
                                move_y += yuvNode.getOffsetY();
                                // Example: view width 1920, inset 600, offset 1300 and delta 50
                                // give 1350, which is clamped to 1320.
                                if (move_x > (viewWidth - scalesWidth)) {
                                    move_x = (viewWidth - scalesWidth);
                                }
                                if (move_y > (viewHeight - scalesHeight)) {
                                    move_y = (viewHeight - scalesHeight);
                                }
                                if (move_x < 0) {
                                    move_x = 0;
                                }
                                if (move_y < 0) {
                                    move_y = 0;
                                }
                                yuvNode.setOriginatePosition(move_x, move_y);
                                // Moving the reference point makes each event apply only the delta
                                // since the previous event.
                                mPrePoint.x = event.getX();
                                mPrePoint.y = event.getY();
                            }
                        }
                    }
                }
                break;
            // Lifting one of several fingers ends the pinch; isTouch stays set until the last
            // finger lifts.
            case MotionEvent.ACTION_POINTER_UP:
                isMultiTouch = false;
                break;
            // The final release clears the gesture flags. After a double tap it sends message 2
            // carrying the current switchImage. isSwap is cleared in every case, so a double tap
            // with no node or Handler is dropped.
            case MotionEvent.ACTION_UP:
                isTouch = false;
                isMultiTouch = false;
                isSignalTouch = false;
                if (yuvNode != null) {
                    if (isSwap && handler != null) {
                        Message msg = new Message();
                        msg.what = 2;
                        if (switchImage == 1) {
                            msg.arg1 = switchImage;
                            switchImage = 2;
                        } else {
                            msg.arg1 = switchImage;
                            switchImage = 1;
                        }
                        handler.sendMessage(msg);
                    }
                }
                isSwap = false;
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Called only from the pinch paths, where a second pointer is down. Example: pointers at (0,0)
     * and (300,400) give 500.
     */
    private float distance(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Midpoint of the first two pointers: (100,200) and (300,400) give (200,300).
     */
    private PointF middle(MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        return new PointF((float) (x * 0.5), (float) (y * 0.5));
    }
}
