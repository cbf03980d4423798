package zenlano.androidapps.calltimerop;

import android.app.Application;
import android.content.Context;

import zenlano.androidapps.calltimerop.intermod.DialerState;

public class CallTimerApp extends Application {

    /**
     * Created when the class loads, before onCreate gives it a context.
     */
    public static final DialerState intermodManager = DialerState.getInstance();
    private static Context appContext; //add the static reference

    @Override
    public void onCreate(){
        super.onCreate();
        appContext = this; //set the reference in onCreate() and not the constructor!
        // The singleton receives the application context, not the Application object itself.
        if (appContext != null) intermodManager.setContext(appContext.getApplicationContext()); //extract application space from context
    }

}
