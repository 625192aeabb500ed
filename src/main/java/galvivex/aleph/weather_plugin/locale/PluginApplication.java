/*
 * Keeps app-wide, in-memory caches of weather results and of intents waiting for them, both keyed
 * by string tags, plus two update flags. Callers store a result with addRequest and later claim it
 * once with takeRequest, while queueIntent and takeIntent do the same for intents. Each list is
 * created on first add, guarded by synchronizing on the list itself, and pruned of expired entries
 * on access and when the system reports low memory.
 */
package galvivex.aleph.weather_plugin.locale;

import android.app.Application;
import android.content.Intent;

import java.util.ArrayList;

import galvivex.aleph.weather_plugin.locale.cache.PendingRequest;
import galvivex.aleph.weather_plugin.locale.cache.WeatherData;

public final class PluginApplication extends Application {
	public static String combineKeys(String key1, String key2)
	{
		// For example, "a" and "b" give "a|b".
		return key1 + "|" + key2;
	}
	
	/**
	 * Cached results, null until the first addRequest.
	 */
	ArrayList<WeatherData> requests;
	/**
	 * Intents waiting under a tag, null until the first queueIntent.
	 */
	ArrayList<PendingRequest> pendingIntents;
	String periodNames[];
	String locationNames[];
	boolean currentUpdated;
	boolean allUpdated;
	
	public PluginApplication()
	{
		requests=null;
		pendingIntents=null;
		periodNames=null;
		locationNames=null;
		currentUpdated=false;
		allUpdated=false;
	}
	
	/**
	 * Walks backwards so removing an entry does not shift the ones still to visit. Entries older
	 * than two minutes always go; those older than 30 seconds go unless their status is "OK".
	 */
	private void purgeStaleRequests()
	{
		if (requests!=null)
		{
			synchronized(requests)
			{
				if (requests.size()!=0)
				{
					int end=requests.size()-1;
					WeatherData rdata;
					int i;
					for (i=end; i>=0; i--)
					{
						rdata=requests.get(i);
						if (rdata!=null)
						{
							// With timestamp 100000 and a clock of 230000, 220000 is below 230000,
							// so the entry goes whatever its status.
							if ((rdata.timestamp + 120000)<System.currentTimeMillis())
							{
								requests.remove(i);
							}
							else if ((rdata.timestamp + 30000)<System.currentTimeMillis())
							{									
								if (rdata.errorDesc==null || !rdata.errorDesc.equals("OK"))
								{
									requests.remove(i);
								}
							}
						}
					}						
				}
			}
		}
	}
	
	/**
	 * Drops pending intents created more than 120000 ms ago, iterating from the end so removals
	 * leave the unvisited indices in place.
	 */
	private void purgeStalePendingIntents()
	{
		if (pendingIntents!=null)
		{
			synchronized(pendingIntents)
			{
				if (pendingIntents.size()!=0)
				{
					int end=pendingIntents.size()-1;
					PendingRequest prdata;
					int i;
					for (i=end; i>=0; i--)
					{						
						prdata=pendingIntents.get(i);
						if ((prdata.createdAt + 120000)<System.currentTimeMillis())
						{
							pendingIntents.remove(i);
						}
					}						
				}
			}
		}
	}	
	
	/**
	 * Removes and returns the newest entry whose tag equals id, or null if none matches; expired
	 * entries are purged first so they are never returned.
	 */
	public WeatherData takeRequest(String id)
	{
		if (requests==null)
		{
			return null;
		}
		
		purgeStaleRequests();
			
		WeatherData data;
			
		synchronized(requests)
		{
			if (requests.size()==0)
			{
				return null;
			}
				
			int i;
			int end=requests.size()-1;
			for (i=end; i>=0; i--)
			{
				data=requests.get(i);
				if (data.requestTag!=null)
				{
					if (id.equals(data.requestTag))
					{
						requests.remove(i);
						return data;
					}
				}
			}
		}
		
		return null;
	}
	
	public void queueIntent(String tag, Intent intent)
	{
		if (pendingIntents==null)
		{
			pendingIntents=new ArrayList<PendingRequest>(0);
		}
		
		purgeStalePendingIntents();

		synchronized(pendingIntents)
		{
			PendingRequest r=new PendingRequest();
			r.tag=tag;
			r.intent=intent;
			// purgeStalePendingIntents measures expiry from this creation time.
			r.createdAt=System.currentTimeMillis();
			pendingIntents.add(r);
		}
	}
	
	/**
	 * Replaces any entry with an equal tag, so each non-null tag has at most one cached result;
	 * entries with a null tag never match and so accumulate until they expire.
	 */
	public void addRequest(WeatherData rdata)
	{		
		if (requests==null)
		{
			requests=new ArrayList<WeatherData>(0);
		}
		else
		{
			// A newly created list is empty, so only an existing one needs purging.
			purgeStaleRequests();
		}
		
		synchronized(requests)
		{
			//first see if a request with the same tag already exists
			int end=requests.size()-1;
			WeatherData data;
			int i;
			
			for (i=end; i>=0; i--)
			{
				data=requests.get(i);
				if (data.requestTag!=null && data.requestTag.equals(rdata.requestTag))
				{
					requests.remove(i);
				}
			}
			
			requests.add(rdata);
		}
	}
	
	/**
	 * Both flags share one method; the first argument picks the current weather's flag or that of all.
	 */
	public synchronized void setUpdated(boolean current, boolean updated)
	{
		if (current)
		{
			currentUpdated=updated;
		}
		else
		{
			allUpdated=updated;
		}
	}
	
	public boolean isUpdated(boolean current)
	{
		if (current)
		{
			return currentUpdated;
		}
		else
		{
			return allUpdated;
		}
	}

	/**
	 * Removes the first intent queued under tag and returns a clone of it, so each queued intent
	 * is delivered at most once; returns null if none matches.
	 */
	public Intent takeIntent(String tag)
	{
		if (pendingIntents!=null)
		{
			purgeStalePendingIntents();

			synchronized(pendingIntents)
			{
				int i;
				for (i=0; i<pendingIntents.size(); i++)
				{
					if (pendingIntents.get(i).tag.equals(tag))
					{
						Intent nintent=(Intent)pendingIntents.get(i).intent.clone();
						pendingIntents.remove(i);
						return nintent;
					}
				}
			}
		}
		
		return null;
	}
	
	@Override
	public void onCreate() {
    	super.onCreate();
	}
	
	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
		// Only expired entries are removed; entries still inside their time windows stay.
		purgeStaleRequests();
		purgeStalePendingIntents();
	}
}
