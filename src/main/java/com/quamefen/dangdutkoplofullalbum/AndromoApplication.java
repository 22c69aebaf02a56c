/*
 * Application subclass that installs MultiDex when its base context is attached. On creation it
 * keeps a Picasso instance and stores the resources and application context in static fields, so
 * other classes can read them without a context. It then reads the early-init and late-init holder
 * instances and calls AdLoader.init() between them.
 */
package com.quamefen.dangdutkoplofullalbum;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

import com.squareup.picasso.Picasso;

public class AndromoApplication extends AirBopApplication {
	
	static Context appContext;
	private static Resources appResources;

	private Picasso imageLoader;



    @Override
    protected void attachBaseContext(Context base){
        super.attachBaseContext(base);
        // MultiDex.install runs here, before onCreate, so classes from secondary dex files can be
        // loaded.
        MultiDex.install(this);
    }
	
	@Override
    public void onCreate() {
		
        super.onCreate();

        imageLoader = Picasso.with(this);
        appResources = getResources();
        appContext = getApplicationContext();

        // touch the singletons so they are created at startup
        EarlyInitManager earlyInit = EarlyInitManager.Holder.INSTANCE;
        earlyInit = EarlyInitManager.Holder.INSTANCE;
        earlyInit = EarlyInitManager.Holder.INSTANCE;
        earlyInit = EarlyInitManager.Holder.INSTANCE;
        AdLoader.init();
        LateInitManager lateInit = LateInitManager.Holder.INSTANCE;
        lateInit = LateInitManager.Holder.INSTANCE;
    }
    
}
