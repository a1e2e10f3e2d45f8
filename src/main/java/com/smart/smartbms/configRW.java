/*
 * Persists one integer under the key LocalPassword in the app-private SharedPreferences file named
 * config. GetvValues returns a fixed default when nothing has been saved.
 */
package com.smart.smartbms;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.InputStream;

public class configRW {

    //使用config保存类

    InputStream in;
    Context mcontext;
    public configRW(Context ncontext)
    {
        mcontext=ncontext;
    }
    public int GetvValues()
    {
        SharedPreferences RWSP = mcontext.getSharedPreferences("config", Context.MODE_PRIVATE);
        return  RWSP.getInt("LocalPassword",12345678);
    }

    public void SetValues(int Mcode)
    {
        SharedPreferences RWSP = mcontext.getSharedPreferences("config", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor=RWSP.edit();
        editor.putInt("LocalPassword",Mcode);
        // commit writes synchronously on the calling thread, and its success flag is ignored.
        editor.commit();
    }


}
