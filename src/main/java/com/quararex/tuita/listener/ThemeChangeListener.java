package com.quararex.tuita.listener;

import com.quararex.tuita.controller.UserSettingManager;

import java.util.HashSet;
import java.util.Set;

public class ThemeChangeListener {
	
	/**
     * 管理观察者的列表
     */
    static Set<NewListener> sListeners = new HashSet<NewListener>();

    /**
     * 注册一个观察者
     * @param listener 
     * @return 同Set.add();
     */
    public static boolean addListener( NewListener listener ) {
        return sListeners.add( listener );
    }
    
    /**
     * 取消注册一个观察者
     * @param listener 
     * @return 同Set.remove();
     */
    public static boolean removeListener( NewListener listener ) {
        return sListeners.remove( listener );
    }

    public interface NewListener {
        void onChangeTheme( int type );
    }
	
	/**
	 * Last theme type broadcast. A choice is dropped when it equals the saved theme (which the tab
	 * screen's listener stores), not this, so after a restart or another login the choice counts.
	 */
	static int mType = 0;
	
	private void setTypeChange(int type) {
		ChangeTheme(type);
	}
	
	/**
	 * Listeners are notified only when the type differs from the saved theme. Repeated calls with
	 * the same type are dropped once a listener has saved it.
	 */
	public static void ChangeTheme(int type) {
		if( type == UserSettingManager.getTheme() ) {
			// duplicate arrival message.
			return;
		}
		
		if( type != mType ) 
			mType = type;
		// A listener that registers or unregisters itself during this callback changes the HashSet
		// mid-iteration and throws ConcurrentModificationException.
		for( NewListener listener : sListeners ) {
			listener.onChangeTheme( mType );
		}
		
	}
	
}
