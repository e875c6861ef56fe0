package com.enterprise.alcosystems.service.retrofit_http;

import com.google.gson.annotations.SerializedName;

/**
 * The company's settings for this phone: whether the value is shown after a test, and in which
 * unit (see AlcoholicValue.getBloodValByUserConfiguration).
 */
public class ALUserConfigurationResponse {

    @SerializedName("ShowAlcoTestResults")
    private boolean showAlcoTestResults;

    @SerializedName("AlcoholicUnit")
    private int alcoholicUnit;

    public boolean isShowAlcoTestResults() {
        return showAlcoTestResults;
    }

    public int getAlcoholicUnit() {
        return alcoholicUnit;
    }
}
