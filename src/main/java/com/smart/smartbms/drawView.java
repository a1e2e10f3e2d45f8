/*
 * Draws a line chart of the last 60 current samples over a grid with labelled axes, plus a title
 * showing the latest reading. onMeasure fixes the chart geometry from the view size. drawCurrent
 * stores a sample in the ring buffer Current_Draw, picks the line colour, title and vertical
 * scale, and calls invalidate. onDraw then paints everything from those fields. Until drawCurrent
 * has run once, Current_Scale is zero, so every point sits on the baseline and no data segment
 * passes the height test in onDraw.
 */
package com.smart.smartbms;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class drawView extends View {
    private int DrawHight;
    private int DrawWidth;
    private int hightSize, widthSize;
    private int widthMode;
    private int Draw_Scale_Hight;
    float StartX, StartY;
    float y1,y2;
    float StepX, StepY;
    float Current_baseY,Current_coordinateX,Current_coordinateY;
    private float [] Yaxis;
    float Current_Step,Current_TEMP,Max_Temp,Max_Current,Current_Scale;
    float coordinate;
    private String CurrentValue="放电电流";
    private int[] adjustment = { 5, 10, 15,20};
    private int index,intText;
    private int draw_Color;
    int Current_position = 0;
    /**
     * Ring buffer of 60 samples: drawCurrent writes at Current_position and then moves it down by
     * one, wrapping from 0 to 59, so the newest sample sits at Current_position+1.
     */
    float[] Current_Draw = new float[60];
    int Draw_position,Draw_position2;
    public drawView(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    @Override
    protected  void  onDraw(Canvas canvas){
        Paint mPaint = new Paint();
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setStrokeWidth(3);//设置画笔宽度
        mPaint.setColor(0xffeeeeee);//设置画笔颜色
        mPaint.setTextSize(35);//设置文字大小
        intText = 0;
        index = 0;
        //画X轴竖线
        for (; index < 6; index++) {
            coordinate = StepX + index * StepX;
            canvas.drawLine(coordinate + StartX, StartY - DrawHight, coordinate
                    + StartX, StartY, mPaint);
        }
        mPaint.setColor(0xff333333);//设置画笔颜色
        index = 0;

        //画X轴刻度
        for (; index < 6; index++) {
            coordinate = StepX + index * StepX;

            // The labels run 10, 20 … 60 because intText is reset to 0 before the loops and raised
            // by 10 before each use; each sits 35 px left of its grid line and 55 px below the
            // axis.
            canvas.drawText(String.valueOf(intText+=10), coordinate + StartX- 35, StartY + 55,
                    mPaint);
        }
        mPaint.setColor(0xffeeeeee);//设置画笔颜色
        index = 0;
        //画Y轴横线
        for (; index < 4; index++) {
            coordinate = StepY + index * StepY;
            canvas.drawLine(StartX, StartY - coordinate, StartX + DrawWidth,
                    StartY - coordinate, mPaint);
        }
        mPaint.setColor(0xff000000);//设置画笔颜色

        mPaint.setTextAlign(Paint.Align.RIGHT);//设置文字对齐方式，采用的是右对齐
        //画Y轴刻度
        for (index = 0; index < 4; index++) {
            coordinate = StepY + index * StepY;
            // The Y labels come from adjustment, which drawCurrent rewrites together with
            // Current_Scale, so the labels always match the plotted heights.
            canvas.drawText(String.valueOf(adjustment[index]), StartX - 15,
                    StartY - coordinate + 28, mPaint);
        }
        mPaint.setTextAlign(Paint.Align.LEFT);//恢复设置文字对齐方式，采用的是左对齐
        mPaint.setStrokeWidth(6);
        mPaint.setColor(0xff000000);//设置画笔颜色
        //画XY轴
        canvas.drawLine(StartX, StartY, StartX + DrawWidth, StartY, mPaint);//画X轴
        canvas.drawLine(StartX, StartY, StartX, StartY - DrawHight, mPaint);//画Y轴

        mPaint.setTextSize(50);//设置文字大小

        // The title starts at the chart's left edge, since (widthSize-DrawWidth)/2 equals StartX,
        // and sits 20 px above the top of the chart.
        canvas.drawText(CurrentValue, (widthSize-DrawWidth)/2, StartY-DrawHight-20, mPaint);

        mPaint.setColor(draw_Color);//设置画笔颜色
        mPaint.setStrokeWidth(5);
        //绘制60轴绘制数据图
        Current_coordinateX=StartX+3;
        Current_coordinateY=StartY-2;

        // Drawing starts at the newest sample, one past Current_position, and walks upward through
        // the buffer with wrap-around, so the newest value is at the left edge and older ones
        // follow to the right.
        if(Current_position+1>59){
            Draw_position=0;
        }else {
            Draw_position=Current_position+1;
        }

        // 59 segments join the 60 points; dividing by 59.3 rather than 59 keeps the line just
        // short of the right edge, e.g. DrawWidth 700 gives a step of about 11.80 and about 696.5
        // px in total from StartX+3.
        Current_Step = (DrawWidth/59.3f);
        for (index = 0; index < 59; ++index) {
            if(Draw_position+1>59){
                Draw_position2=0;
            }else {
                Draw_position2=Draw_position+1;
            }

            y1=Current_coordinateY - (Current_Draw[Draw_position] * Current_Scale);
            y2=Current_coordinateY - (Current_Draw[Draw_position2] * Current_Scale);
            // A segment is drawn only when at least one end is more than 3 px above the plotting
            // baseline, so runs of zero or negative samples leave no line along the axis.
            if(Current_coordinateY-3 >y1 || Current_coordinateY-3 >y2){
                canvas.drawLine(Current_coordinateX, y1,Current_coordinateX+Current_Step,y2, mPaint);
            }

            Current_coordinateX+=Current_Step;
            if(Draw_position<59){
                ++Draw_position;
            }else{
                Draw_position=0;
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        widthSize = MeasureSpec.getSize(widthMeasureSpec);
        hightSize = MeasureSpec.getSize(heightMeasureSpec);
        //高度为view的6/10
        DrawHight=(int)(hightSize*0.6f);
        Draw_Scale_Hight=DrawHight-1;
        //宽度为view的7/10
        DrawWidth=(int)(widthSize*0.7f);
        //水平居中
        StartX = (widthSize - DrawWidth) / 2;
        //起点为图表底部，垂直居中
        StartY = ((hightSize - DrawHight) / 2) + DrawHight;
        //X轴和Y轴间等分
        StepX = DrawWidth / 6;
        StepY = DrawHight / 4;
        setMeasuredDimension(widthSize,hightSize);
    }



    //增加数据用于绘画
    public void drawCurrent(float C_in, float C_OUT){

        // The larger input is the one plotted and labelled; a tie is treated as the C_OUT case.
        if(C_in>C_OUT){
            Current_TEMP=C_in;
            draw_Color=0xff03dac5;
        }else {
            Current_TEMP=C_OUT;
            draw_Color=0xffea7216;
        }
        Current_Draw[Current_position]=Current_TEMP;
        if(Current_position>0){
            --Current_position;
        }else {
            Current_position=59;
        }

        // Rounds the shown value to three decimals, e.g. 1.23456 becomes 1235/1000 = 1.235.
        CurrentValue=String.valueOf(Math.round(Current_TEMP*1000)/1000.0f);

        if(C_in>C_OUT){
            CurrentValue="充电电流"+CurrentValue+"A";
        }else {
            CurrentValue="放电电流"+CurrentValue+"A";
        }

        // The scale follows the largest sample in the whole buffer, starting from 0, so negative
        // values never raise it and a peak keeps the wider scale until it is overwritten 60
        // samples later.
        for (index=0,Max_Temp=0; index < 60; ++index) {
            if (Current_Draw[index] > Max_Temp)
                Max_Temp = Current_Draw[index];
        }
        // Each band picks the smallest top label above the peak and sets pixels per ampere to
        // Draw_Scale_Hight over that label; e.g. a peak of 12 A selects 5…20, giving 299/20 =
        // 14.95 px per A, so 12 A plots about 179 px above the baseline.
        Max_Current = Max_Temp;
        //4是标尺段数
        if (Max_Current < 8) {
            adjustment[0] = 2;
            adjustment[1] = 4;
            adjustment[2] = 6;
            adjustment[3] = 8;
            Current_Scale = (float)Draw_Scale_Hight/8;
        } else if (Max_Current < 20) {
            adjustment[0] = 5;
            adjustment[1] = 10;
            adjustment[2] = 15;
            adjustment[3] = 20;
            Current_Scale = (float)Draw_Scale_Hight/20;
        } else if (Max_Current < 40) {
            adjustment[0] = 10;
            adjustment[1] = 20;
            adjustment[2] = 30;
            adjustment[3] = 40;
            Current_Scale = (float)Draw_Scale_Hight/40;
        } else if (Max_Current < 80) {
            adjustment[0] = 20;
            adjustment[1] = 40;
            adjustment[2] = 60;
            adjustment[3] = 80;
            Current_Scale = (float)Draw_Scale_Hight/80;
        } else if (Max_Current < 160) {
            adjustment[0] = 40;
            adjustment[1] = 80;
            adjustment[2] = 120;
            adjustment[3] = 160;
            Current_Scale = (float)Draw_Scale_Hight/160;
        }else if (Max_Current < 320){
            adjustment[0] = 80;
            adjustment[1] = 160;
            adjustment[2] = 240;
            adjustment[3] = 320;
            Current_Scale = (float)Draw_Scale_Hight/320;
        }else {
            // 320 A or more: four equal steps up to the maximum, rounded up to whole amperes.
            int step = (int)Math.ceil(Max_Current/4);
            adjustment[0] = step;
            adjustment[1] = step*2;
            adjustment[2] = step*3;
            adjustment[3] = step*4;
            Current_Scale = (float)Draw_Scale_Hight/(step*4);
        }
        invalidate();

    }
}
