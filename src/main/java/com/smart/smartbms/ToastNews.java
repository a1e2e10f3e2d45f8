/*
 * Shows short Android toasts through a Context kept in a static field, so each new instance
 * replaces the context all instances use.
 */
package com.smart.smartbms;

import android.content.Context;
import android.widget.Toast;

public class ToastNews {
    static Context mcontext;

    public ToastNews(Context ncontext){
        mcontext=ncontext;
    }

    public Context getContext(){
       return  mcontext;
    }

    public void ShoeNews(String Str){
        Toast.makeText(mcontext, Str, Toast.LENGTH_SHORT).show();
    }

}
