package com.melbetec.locationinfo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class ActivityMain extends Activity {

	// объявляем переменные, текстовые поля и кнопки
	int time = 1000; // частота обновления данных с датчика GPS, мсек
	float distance = 0.5f; // минимальное расстояние для обновления данных с датчика GPS, метры
	Context context; // получаем контекст приложения
	LocationManager lm; // Объявляем location manager
	LocationProvider gpsProvider; // GPS Provider
	LocationProvider netProvider; // Network Provider
	TextView tvLatitude, tvLongitude, tvAltitude, tvAccuracy, tvSpeed, tvBearing, tvTime, tvAddress, tvStatus;
	Button btSendCoordinates, btAbout;
	
	// Настройки приложения
	SharedPreferences sp;
	Editor ed;
	  
	// Включение геокодинга
	Geocoder gc;
	ConnectivityManager cm;
	NetworkInfo ni;
	List<Address> addresses = null;
	String addressString = "No address found.";
	LinearLayout llAddress;
	
	// Диалог включения GPS
	private static final int ENABLE_GPS = 1; // Номер диалога
	/**
	 * showDialog is passed DIALOG_GPS_ENABLE, but onCreateDialog matches ENABLE_GPS, so the two
	 * must stay equal.
	 */
	final int DIALOG_GPS_ENABLE = 1;
	
	// Переменные для получения координат
	double lat, lon, altitude, accuracy, speed, bearing;
	long currTime;
	int satNumber;	
	// Переменные для преобразования координат
	int latDegInt, latMinInt, latSecInt;
	int lonDegInt, lonMinInt, lonSecInt;
	float latFractionPart, latFractionPartMin, latMinFloat, latSecFloat;
	float lonFractionPart, lonFractionPartMin, lonMinFloat, lonSecFloat;
	
	// Настройка переключения флага цвета - серый>красный>зеленый>голубой
	int latColor = 0, lonColor = 0, altColor = 0, accColor = 0, speedColor = 0, bearingColor = 0, timeColor = 0;
	/**
	 * Each colour flag indexes this array, so every flag, including those read back from
	 * preferences, must stay in 0..3.
	 */
	int[] colorArray = {Color.LTGRAY, Color.RED, Color.GREEN, Color.CYAN};
	String latStr = "";
	String lonStr = "";
	
	int secondAgo = 0;
	Timer updateTimer;
	Location location;
	View.OnClickListener ocl;
	
	DialogInterface.OnClickListener myClickListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			// обработка нажатия кнопки "ДА"
			case Dialog.BUTTON_POSITIVE:
				// Запускаем окно настроек
				Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				startActivity(intent);
				break;
			}
			
		}
	};
	
	LocationListener locListener = new LocationListener(){

		@Override
		public void onLocationChanged(Location location) {
			if (location != null){
			// Only fixes from the GPS provider update the screen; any other provider's fix is
			// ignored.
			if (location.getProvider().equals(LocationManager.GPS_PROVIDER)) {
			lat = location.getLatitude(); // Широта
			lon = location.getLongitude(); // Долгота
			altitude = location.getAltitude(); // Высота
			accuracy = location.getAccuracy(); // Точность, метры
			speed = location.getSpeed(); // Скорость, м/с
			bearing = location.getBearing(); // Курс движения, градусы
			currTime = location.getTime(); // Время получения координат, UNIX time
			if (location.getExtras() != null) {satNumber = location.getExtras().getInt("satellites");} // Количество спутников 
			
			// Создаем определение полушарий широты/долготы по числовому значению
			if (lat >= 0){
				latStr = "N";
			} else if (lat < 0) {
				latStr = "S";
			}
			if (lon >= 0){
				lonStr = "E";
			}
			if (lon < 0){
				lonStr = "W";
			}
			
			// Преобразуем широту в градусы-минуты-секунды
			latDegInt = (int) Math.abs(lat); // получаем градусы
			latFractionPart = (float) Math.abs(lat) - latDegInt;
			latMinFloat = latFractionPart * 60;
			latMinInt = (int) latMinFloat; // получаем минуты
			latFractionPartMin = latMinFloat - latMinInt;
			latSecFloat = latFractionPartMin * 60; // получаем секунды
			// Преобразуем долготу в градусы-минуты-секунды
			lonDegInt = (int) Math.abs(lon); // получаем градусы
			lonFractionPart = (float) Math.abs(lon) - lonDegInt;
			lonMinFloat = lonFractionPart * 60;
			lonMinInt = (int) lonMinFloat; // получаем минуты
			lonFractionPartMin = lonMinFloat - lonMinInt;
			lonSecFloat = lonFractionPartMin * 60; // получаем секунды
			
			// Заполняем текстовые поля координатами
			tvLatitude.setText(String.format("%1.6f", lat));
			tvLongitude.setText(String.format("%1.6f", lon));
			tvLatitude.append("\n"+latDegInt+"°"+latMinInt+"'"+
			String.format("%1.1f", latSecFloat)+"''"+latStr);
			tvLongitude.append("\n"+lonDegInt+"°"+lonMinInt+"'"+
			String.format("%1.1f", lonSecFloat)+"''"+lonStr);			
			tvAltitude.setText(String.format("%1.0f", altitude));
			tvAccuracy.setText(String.format("%1.0f", accuracy));
			// Speed arrives in m/s, and × 3.6 turns it into km/h: 10 m/s shows as 36.0.
			tvSpeed.setText(String.format("%1.1f", (speed*3.6f)));
			tvBearing.setText(String.format("%1.1f", bearing));
			tvAltitude.append(getResources().getString(R.string.mu_meter));
			tvAccuracy.append(getResources().getString(R.string.mu_meter));
			tvSpeed.append(getResources().getString(R.string.mu_kmh));
			tvBearing.append(getResources().getString(R.string.mu_degree)); // знак градуса для курса движения
			
			// Заполняем дату/время, используя класс Date, и форматируем в строку
			Date date = new Date(currTime);			
			// Every conversion reuses argument 1, the fix time. The first line is hour, minute,
			// second and zone; the second is weekday, day, month name and year, all in the default
			// locale.
			tvTime.setText(String.format("%1$tH:%1$tM:%1$tS %1$tZ\n%1$tA %1$te %1$tB %1$tY", date));
			
			
			// 3. Если геокодер запущен и есть интернет, пытаемся получить адрес
			if (Geocoder.isPresent()){
			cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			ni = cm.getActiveNetworkInfo();
			boolean connected = (ni != null) && ni.isConnected(); // есть ли подключение к Интернету
			if (connected){
				try {
					// gc is created in onCreate. getFromLocation makes a network request and may
					// throw IOException, and then addressString keeps its previous text.
					addresses = gc.getFromLocation(lat, lon, 1); //Инициируем геокодирование, не более 1 адреса
					StringBuilder sb = new StringBuilder();// Будем постепенно строить строку адреса в StringBuilder
			
					if (addresses != null && addresses.size() > 0) {
					Address address = addresses.get(0);
					if (address.getPremises() != null){sb.append(address.getPremises()).append(", ");} // Номер дома
					for (int i = 0; i <= address.getMaxAddressLineIndex(); i++){ // Заполнение адреса пользователя
						sb.append(address.getAddressLine(i)).append(", ");}
					if (address.getPostalCode() != null){sb.append(address.getPostalCode()).append(", ");} // Почтовый индекс
					if (address.getCountryCode() != null){sb.append(address.getCountryCode()).append(".");} // Код страны
					addressString = sb.toString();
					}
				// An empty or null result resets the text, so an address from an earlier fix is not
				// left on screen.
				if (addresses == null || addresses.size() == 0){addressString = "No address found.";}	
				} catch (IOException e) {}
			}
			
			// 4. Если интернет не подключен, выводим, что Интернета нет
			if (!connected) {
				addressString = "No Internet connection.";
			}
			
			// 5.Выведем полученный адрес нa экран GUI
			tvAddress.setText("");
			tvAddress.setText(addressString);
			}
			

			} // if gps provider
			} // if location != null
		} // onLocationChanged

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
			// Если разрешения на использование GPS предоставлены
			if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED 
			|| ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				if (provider.equals(LocationManager.GPS_PROVIDER)) {
				onLocationChanged(lm.getLastKnownLocation(LocationManager.GPS_PROVIDER)); // Получаем последние известные координаты
				}
			} // проверка разрешений на использование GPS		
		} // onProviderEnabled

		@Override
		public void onProviderDisabled(String provider) {
			if (provider.equals(LocationManager.GPS_PROVIDER)){
			} // GPS disabled
		} // onProviderDisabled
	}; // locationListener
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		context = getApplicationContext(); // Получаем контекст приложения
		sp = PreferenceManager.getDefaultSharedPreferences(context);
		ed = sp.edit();

		// Выбор сервиса определения координат
		lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE); // Получаем Location Manager
		// getProvider can throw SecurityException without location permission. The toast reports
		// it and onCreate carries on.
		try {
		gpsProvider = lm.getProvider(LocationManager.GPS_PROVIDER);
		netProvider = lm.getProvider(LocationManager.NETWORK_PROVIDER);
		} catch (SecurityException e) { // нет разрешения на определение местоположения
			e.printStackTrace();
			Toast.makeText(context, "Error! "+e, Toast.LENGTH_LONG).show();
		}
		// Геокодинг
		gc = new Geocoder(getApplicationContext(), Locale.getDefault());
		
		// Заполнение текстовых полей
		tvLatitude = findViewById(R.id.tvLatitude);
		tvLongitude = findViewById(R.id.tvLongitude); 
		tvAltitude = findViewById(R.id.tvAltitude);
		tvAccuracy = findViewById(R.id.tvAccuracy); 
		tvSpeed = findViewById(R.id.tvSpeed); 
		tvBearing = findViewById(R.id.tvBearing); 
		tvTime = findViewById(R.id.tvTime);
		tvAddress = findViewById(R.id.tvAddress);
		tvStatus = findViewById(R.id.tvStatus);
		btSendCoordinates = findViewById(R.id.btSendCoordinates);
		btAbout = findViewById(R.id.btAbout);
		llAddress = findViewById(R.id.llAddress);
		
		// Устанавливаем цвета текста на основе сохраненных в Preferences данных
		latColor = sp.getInt("latColor", 0);
		lonColor = sp.getInt("lonColor", 0);
		altColor = sp.getInt("altColor", 0);
		accColor = sp.getInt("accColor", 0);
		speedColor = sp.getInt("speedColor", 0);
		bearingColor = sp.getInt("bearingColor", 0);
		timeColor = sp.getInt("timeColor", 0);
		
		tvLatitude.setTextColor(colorArray[latColor]);
		tvLongitude.setTextColor(colorArray[lonColor]);
		tvAltitude.setTextColor(colorArray[altColor]);
		tvAccuracy.setTextColor(colorArray[accColor]);
		tvSpeed.setTextColor(colorArray[speedColor]);
		tvBearing.setTextColor(colorArray[bearingColor]);
		tvTime.setTextColor(colorArray[timeColor]);
		
		// если геокодирование не работает - убираем TextView с адресом
		if (!Geocoder.isPresent()) {llAddress.setVisibility(LinearLayout.GONE);}
		if (Geocoder.isPresent()) {llAddress.setVisibility(LinearLayout.VISIBLE);}
		
		// Проверяем включен ли GPS. Если выключен - выводим диалог
		if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER)){
			showDialog(DIALOG_GPS_ENABLE);
		} // gps disabled
		
		
		// Связываем с AdMob
		AdView adView = this.findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);
		
		
		// Обработчик нажатий на значения координат, скорости и времени
		ocl = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				switch (v.getId()){
				// Each tap cycles grey, red, green, cyan and back again: 3 steps to 4, which wraps
				// to 0.
				case R.id.tvLatitude: if (latColor < 4) {latColor++;}// В цикле проверяет значение флага
					if (latColor == 4) {latColor = 0;} tvLatitude.setTextColor(colorArray[latColor]); break;
				case R.id.tvLongitude: if (lonColor < 4) {lonColor++;}
				    if (lonColor == 4) {lonColor = 0;} tvLongitude.setTextColor(colorArray[lonColor]); break;
				case R.id.tvAltitude: if (altColor < 4) {altColor++;}
					if (altColor == 4) {altColor = 0;} tvAltitude.setTextColor(colorArray[altColor]); break;
				case R.id.tvAccuracy: if (accColor < 4) {accColor++;}
					if (accColor == 4) {accColor = 0;} tvAccuracy.setTextColor(colorArray[accColor]); break;
				case R.id.tvSpeed: if (speedColor < 4) {speedColor++;}
					if (speedColor == 4) {speedColor = 0;} tvSpeed.setTextColor(colorArray[speedColor]); break;
				case R.id.tvBearing: if (bearingColor < 4) {bearingColor++;}
					if (bearingColor == 4) {bearingColor = 0;} tvBearing.setTextColor(colorArray[bearingColor]); break;
				case R.id.tvTime: if (timeColor < 4) {timeColor++;}
					if (timeColor == 4) {timeColor = 0;} tvTime.setTextColor(colorArray[timeColor]); break;
				case R.id.btSendCoordinates: sendCoordinates(); break;
				case R.id.btAbout:
					Intent intent = new Intent(getApplicationContext(), ActivityAbout.class);
					startActivity(intent);
					break;
				}
				// All seven flags are saved on every click, including the two buttons. commit
				// writes synchronously, so the choice survives a restart.
				ed.putInt("latColor", latColor);
				ed.putInt("lonColor", lonColor);
				ed.putInt("altColor", altColor);
				ed.putInt("accColor", accColor);
				ed.putInt("speedColor", speedColor);
				ed.putInt("bearingColor", bearingColor);
				ed.putInt("timeColor", timeColor);
				ed.commit();
			} // onClick
		}; // ocl
		tvLatitude.setOnClickListener(ocl);
		tvLongitude.setOnClickListener(ocl);
		tvAltitude.setOnClickListener(ocl);
		tvAccuracy.setOnClickListener(ocl);
		tvSpeed.setOnClickListener(ocl);
		tvBearing.setOnClickListener(ocl);
		tvTime.setOnClickListener(ocl);
		btSendCoordinates.setOnClickListener(ocl);
		btAbout.setOnClickListener(ocl);
		
	} // onCreate
	
	@Override
	protected Dialog onCreateDialog(int id){
		Dialog dialog;
		switch (id) {
		// The Activity creates this dialog once and reuses it on later showDialog calls with the
		// same id.
		case ENABLE_GPS:
		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		adb.setTitle(R.string.dialog_title);
		adb.setMessage(R.string.dialog_message);
		adb.setIcon(android.R.drawable.ic_dialog_info);
		adb.setPositiveButton(R.string.dialog_yes, myClickListener);
		adb.setNeutralButton(R.string.dialog_cancel, myClickListener);
		dialog = adb.create();
		break;
	
		default: dialog = super.onCreateDialog(id);
			break;
		}
		
		return dialog;
	} // onCreateDialog
	
	@Override
	protected void onResume() {
		super.onResume();
// При возобновлении работы программы получаем данные с GPS
		if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
		|| ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			// Registering requires location permission, hence the guard. Without permission
			// neither the updates nor the timer start, which is why onDestroy checks updateTimer
			// for null.
			lm.requestLocationUpdates(lm.GPS_PROVIDER, time, distance, locListener);
			updateTimer = new Timer("GpsDateUpdate");
			// Every 500 ms, starting at once, updateGUI re-requests GPS updates on the UI thread.
			// Registering the same listener again replaces its earlier request.
			updateTimer.scheduleAtFixedRate(new TimerTask() { 
				public void run() {
					updateGUI();
				}
			}, 0, 500);
		} // Разрешения на использование GPS предоставлены
	} // onResume
	
	@Override
	protected void onPause() {
		super.onPause();
		// Если разрешения на использование GPS предоставлены
		if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
		|| ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			// This mirrors the check in onResume, which is where updateTimer was created.
			lm.removeUpdates(locListener); // Отписываемся от GPS сервиса при приостановке программы, когда она свернута
			updateTimer.cancel();
		} // проверка разрешений на использование GPS		
		
	} // onPause
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// таймер не создается, если нет разрешений на использование GPS
		if (updateTimer != null) {
			// A Timer already cancelled in onPause ignores a second cancel.
			updateTimer.cancel(); // останавливаем при закрытии окна GUI
		}
	} // onDestroy

	private void updateGUI() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Проверяем разрешения на использование GPS
				if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
				|| ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
					lm.requestLocationUpdates(lm.GPS_PROVIDER, time, distance, locListener);
				} // проверка разрешений на использование GPS
			}
		});
	} // updateGUI
	
	// Метод передачи данных по координатам в Action Send mode
	private void sendCoordinates(){
		String strLatitude = getResources().getString(R.string.tvLatitude);
		String strLongitude = getResources().getString(R.string.tvLongitude);
		String strAccuracy = getResources().getString(R.string.tvAccuracy);
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		// The shared values come from the last GPS fix, so before any fix they are all zero. The
		// Google link takes lat,lon, while the Yandex pt parameter takes lon,lat.
		shareIntent.putExtra(Intent.EXTRA_TEXT, strLatitude + " " +
			latDegInt + "°" + " " + latMinInt + "'" + " " + String.format("%1.1f", latSecFloat) + "''" + " " +
			latStr + "\n" +
			strLongitude + " " + lonDegInt + "°" + " " + lonMinInt + "'" + " " + String.format("%1.1f", lonSecFloat) + "''" + " " +
			lonStr + "\n" +
			strAccuracy + " " + String.format("%1.0f", accuracy) + getResources().getString(R.string.mu_meter) + "\n" +
			"\n" +
			"https://maps.google.com?q=" + lat + "," + lon + "\n" +
			"\n" +
			"https://maps.yandex.ru/?pt=" + lon + "," + lat + "&z=15&l=map");
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.my_coordinates));
		try {
			// A chooser is shown every time. If no app accepts a plain-text send, the exception is
			// shown in a toast.
			startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.btSendCoordinates_text)));
		} catch (ActivityNotFoundException ex) {
			Toast.makeText(getApplicationContext(), "Error! "+ex, Toast.LENGTH_SHORT).show();
		}
	} // sendCoordinates

} // ActivityMain
