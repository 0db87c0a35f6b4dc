package com.lorravik.push.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.concurrent.Callable;

final class DeviceIdFetcher implements Callable
{
    final Context context;

    DeviceIdFetcher( Context context )
    {
	this.context = context;
    }

    // Tries the SDK device id, then the MAC address, then a stored id,
    // and finally generates and stores a random one.
    public String resolveDeviceId( )
    {
	String id = null;
	try
	{
	    // Looked up reflectively, so a missing class only falls through to the next source. Any
	    // failure, including a null result, is caught.
	    final Class<?> tcagentClazz = Class
		    .forName( "com.talkingdata.sdk.TalkingDataSDK" );
	    final Method getDeviceId = tcagentClazz.getMethod( "getDeviceId",
		    Context.class );
	    final Object tcAgent = tcagentClazz.newInstance( );
	    final Object orgRetObj = getDeviceId.invoke( tcAgent, context );
	    id = orgRetObj.toString( );
	    PushLog.debug( "PushUtil", "TCAgent getDeviceId " + id );
	    if( !TextUtil.isEmpty( id ) )
		return id;
	}
	catch( Throwable ex )
	{
	    PushLog.debug( PushHelper.TAG, "Error getDeviceId from TCAgent" + ex );
	}

	try
	{
	    final WifiManager wifiMan = (WifiManager) context
		    .getSystemService( Context.WIFI_SERVICE );
	    final WifiInfo wifiInfo = wifiMan.getConnectionInfo( );
	    final String hwAdr = wifiInfo.getMacAddress( );

	    // Prefix ":m:" marks an id derived from the MAC address rather than the SDK. Newer
	    // platforms hide the MAC and report the same placeholder on every device.
	    if( !TextUtil.isEmpty( hwAdr ) && !"02:00:00:00:00:00".equals( hwAdr ) ) { return ":m:"
		    + PushHelper.encode( hwAdr ); }
	}
	catch( Throwable ex )
	{
	    PushLog.debug( PushHelper.TAG, "Error mac address" + ex );
	}

	try
	{
	    id = UuidFileStore
		    .read( "mpush_uuid_preferences_file" );
	    if( !TextUtil.isEmpty( id ) )
		return id;
	}
	catch( Throwable ex )
	{
	    PushLog.debug( PushHelper.TAG, "Error sd file" + ex );
	}

	try
	{
	    final SecureRandom random = new SecureRandom( );
	    // Prefix ":r:" marks a generated id. Timestamp in decimal, then a 64-bit random value in
	    // hex, with no leading zeros, so the length varies.
	    id = ":r:" + System.currentTimeMillis( )
		    + new BigInteger( 64, random ).toString( 16 );
	    // Stores the new id so later calls return it from the file step instead of generating
	    // another.
	    UuidFileStore.write( "mpush_uuid_preferences_file", id );
	    return id;
	}
	catch( Throwable ex )
	{
	    PushLog.debug( PushHelper.TAG, "Error secure random" + ex );
	}

	// Reached only when generating or storing the random id threw; returns whatever id holds then,
	// which may be null or an empty stored value.
	return id;
    }

    @Override
    public Object call( )
    {
	return resolveDeviceId( );
    }
}
