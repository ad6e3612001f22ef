package app.util;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

/**
 * GPS 위치 확인하는 유틸 클래스
 */
public class LocationHelper extends ContextBase {

    public LocationHelper(Context context) {
        super(context);
    }

    /**
     * GPS 환경설정 화면으로 이동하기 위한 Intent 생성
     *
     * @return 위치 설정 화면을 여는 인텐트
     */
    public Intent createLocationSettingsIntent () {
        return new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
    }

    /**
     * GPS 위치정보 ON/OFF 상태 체크
     *
     * @return GPS 환경설정 ON/OFF 상태
     */
    public boolean isGpsEnabled () {
        return isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Location provider의 ON/OFF 상태 체크
     *
     * @param provider provider의 명칭
     * @return 해당 provider의 ON/OFF 상태
     */
    public boolean isProviderEnabled(String provider) {
        final LocationManager locationManager = (LocationManager) getAppContext().getSystemService(Context.LOCATION_SERVICE);
        if(locationManager == null){
            return false;
        }
        return locationManager.isProviderEnabled(provider);
    }

}
