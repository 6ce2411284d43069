/*
 * Lazily created singleton that registers location listeners either with the real GPS or network
 * provider or with a test provider fed by LantelixMockLocationProvider. The test provider is used
 * when mock locations are enabled both in the app preferences and in the system setting. It is
 * started on the first mock registration and stopped when the last mock listener unregisters, with
 * _listeners tracking those registrations.
 */
package com.pribenix.iriveron.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Criteria;
import android.location.LocationListener;
import android.location.LocationManager;
import android.provider.Settings;

import com.pribenix.iriveron.PribenixOnApplication;
import com.pribenix.iriveron.data.LantelixMockLocationProvider;

import java.util.ArrayList;
import java.util.List;

public class LocationHelper {
	private boolean _usingMock = false;
	private boolean _mockStarted = false;
	/**
	 * Listeners registered in mock mode only. A listener added twice appears twice, so it must be
	 * unregistered twice before the mock stops.
	 */
	List<LocationListener> _listeners = new ArrayList<LocationListener>();
	private static LocationHelper _instance = null;
	
	private LocationHelper() {
	}
	
	/**
	 * Re-checks the mockLocations preference and the system ALLOW_MOCK_LOCATION setting on every
	 * call, but it only ever sets _usingMock to true, so once mock mode is chosen it stays on for
	 * the life of the instance.
	 */
	public static LocationHelper getInstance() {
		if(_instance == null) {
			_instance = new LocationHelper();
		}
		Context context = PribenixOnApplication.getInstance();
		SharedPreferences p = PribenixOnApplication.getSharedPreferences();
		boolean useMockSetting = p.getBoolean("mockLocations", false);
		String mockSetting = android.provider.Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION);		
		if(useMockSetting && mockSetting != null && !mockSetting.equals("0")) {
			_instance._usingMock = true;
		}
		return _instance;
	}

	public void register(LocationListener l) {
		LocationManager locationManager;
		boolean gps_enabled;
		boolean network_enabled;

		locationManager = (LocationManager) PribenixOnApplication.getInstance()
				.getSystemService(Context.LOCATION_SERVICE);

		if(_usingMock) {
			if(!_mockStarted) {
				startMock();
			}
			_listeners.add(l);
			locationManager.requestLocationUpdates("LantelixMockProvider",3000, 0, l);
		} else {
			gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
			network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

			// GPS is preferred and the network is used only when GPS is off; with both off, the
			// listener is not registered and no error is raised.
			if (gps_enabled) {
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
						3000, // every 3 secs
						0,
						l);
			} else if (network_enabled) {
				locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
						3000, // every 3 secs
						0,
						l);
			}
		}
	}
	
	public void unregister(LocationListener l) {
		
		LocationManager locationManager = (LocationManager) PribenixOnApplication.getInstance()
				.getSystemService(Context.LOCATION_SERVICE);
		locationManager.removeUpdates(l);
		if(_usingMock) {
			_listeners.remove(l);
			if(_listeners.isEmpty() && _mockStarted) {
				stopMock();
			}
		}
	}
	
	public boolean isAvailable() {
		LocationManager locationManager = (LocationManager) PribenixOnApplication.getInstance()
				.getSystemService(Context.LOCATION_SERVICE);
		if(_usingMock) {
			return true;
		} else {
			// Only GPS counts here, so this can return false while register would still use the
			// network provider.
			return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		}
	}
	
	private void stopMock() {
		LantelixMockLocationProvider.stopInstance();
		_mockStarted = false;
	}
	
	private void startMock() {
		final LocationManager manager = (LocationManager) PribenixOnApplication.getInstance()
				.getSystemService(Context.LOCATION_SERVICE);
		// An existing test provider with the same name is removed first, because addTestProvider
		// rejects a name that is already registered.
		if(manager.getAllProviders().contains("LantelixMockProvider")) {
			manager.removeTestProvider("LantelixMockProvider");
		}
		// The flags declare no network, satellite, cell or cost requirements, and support for
		// altitude and speed but not bearing, with low power and fine accuracy.
		manager.addTestProvider("LantelixMockProvider", false, false, false, false, true, true,
				false, Criteria.POWER_LOW, Criteria.ACCURACY_FINE);
		manager.setTestProviderEnabled("LantelixMockProvider", true);
		LantelixMockLocationProvider.startInstance(manager, "LantelixMockProvider");
		_mockStarted = true;
	}
}
