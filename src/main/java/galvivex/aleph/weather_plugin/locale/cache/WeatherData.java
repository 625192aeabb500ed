/*
 * Holds one weather reply as plain public fields. FromApiReceiver fills it from broadcast extras
 * and QueryReceiver.buildResultBundle turns it into host variables.
 */
package galvivex.aleph.weather_plugin.locale.cache;

public class WeatherData {
	public long timestamp;
	
	public String requestTag;
	
	public String errorDesc;
	/**
	 * Stays false unless errorDesc is exactly "OK". While false, only the error, version and place
	 * fields reach the result bundle.
	 */
	public boolean isOk = false;
	
	public boolean hasPlace = false;
	public String placeName;
	public double placeLon;
	public double placeLat;
	
	public String type;
	public long datetime;
	public long updated;
	public long sunrise;
	public long sunset;
	public String weatherDesc;
	public int weatherId;
	public int tempMin;
	public int tempMax;
	public int feelsLikeMin;
	public int feelsLikeMax;
	public int dewpointMin;
	public int dewpointMax;
	public String pressure;
	public String humidity;
	public String windspeed;
	public String windspeedGusts;
	public String windDegree;
	public String cloudiness;
	public String visibility;
	public int uvi;
	public int pop;
	public double precipitation;
	
	public int apiVersion = 1;
}
