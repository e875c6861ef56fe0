/*
 * Builds one shared Retrofit RestAdapter and hands out the four backend call interfaces from it.
 * The endpoint is read once, when the client is built, from a system property with a local
 * default; reset() drops the instance so the next getInstance() builds a new one with whatever the
 * property says then. A request interceptor runs on every call and adds the stored company token,
 * decoded from Base64, and the last phone number as headers, each only when present. Because the
 * headers are read per request, a newly saved token takes effect without a reset.
 */
package com.enterprise.alcosystems.service.retrofit_http;

import com.enterprise.alcosystems.utility.ALBase64;
import com.enterprise.alcosystems.utility.ALSharedPreferences;

import retrofit.Callback;
import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.POST;

/**
 * Retrofit client of the company backend. The service calls take no token, so the company token
 * and phone number stored in preferences go with every request as headers; reset drops the client
 * so that the next call builds a new one.
 */
public class ALRestClient {

    /**
     * The backend address: the system property of this name, else this machine.
     */
    public static final String BACKEND_URL_PROPERTY = "alco.backend.url";
    /**
     * Used only when the alco.backend.url system property is unset at build time.
     */
    private static final String DEFAULT_BACKEND_URL = "http://localhost:8080";

    public static final String HEADER_COMPANY_TOKEN = "CompanyToken";
    public static final String HEADER_PHONE_NUMBER = "PhoneNumber";

    /**
     * Guarded by the class lock through the synchronized getInstance and reset.
     */
    private static ALRestClient sInstance = null;

    private final RestAdapter mRestAdapter;

    public interface VerifyTokenService {
        @GET("/api/token")
        void doGet(Callback<ALVerifyTokenResponse> callback);
    }

    public interface UserConfigurationByTokenService {
        @GET("/api/configuration")
        void doGet(Callback<ALUserConfigurationResponse> callback);
    }

    public interface SendResultByTokenService {
        @POST("/api/results")
        void doPost(@Body ALSendResultRequest request, Callback<ALSendResultResponse> callback);
    }

    /**
     * Though its method is named doGet, this call is a POST with the phone and password in the
     * body.
     */
    public interface ProVerifyPhonePasswordService {
        @POST("/api/login")
        void doGet(@Body ALSendPhonePasswordRequest request,
                Callback<ALProVerifyPhonePasswordResponse> callback);
    }

    private ALRestClient() {
        // The property is read here only, so changing it later has no effect until reset() and a
        // new getInstance().
        mRestAdapter = new RestAdapter.Builder()
                .setEndpoint(System.getProperty(BACKEND_URL_PROPERTY, DEFAULT_BACKEND_URL))
                .setRequestInterceptor(new RequestInterceptor() {
                    @Override
                    public void intercept(RequestFacade request) {
                        // Runs for each outgoing request, so every call carries the token and
                        // phone number saved at that moment.
                        ALSharedPreferences preferences = ALSharedPreferences.getsInstance();
                        // The token is stored Base64-encoded and sent decoded.
                        String companyToken = ALBase64.decryptBASE64(preferences.getLastCompanyTokenBase64());
                        String phoneNumber = preferences.getLastPhoneNumber();
                        // A missing value means no header at all rather than an empty one.
                        if (companyToken != null) {
                            request.addHeader(HEADER_COMPANY_TOKEN, companyToken);
                        }
                        if (phoneNumber != null) {
                            request.addHeader(HEADER_PHONE_NUMBER, phoneNumber);
                        }
                    }
                })
                .build();
    }

    public static synchronized ALRestClient getInstance() {
        if (sInstance == null) {
            sInstance = new ALRestClient();
        }
        return sInstance;
    }

    /**
     * Callers still holding the old instance keep using the old adapter and endpoint.
     */
    public static synchronized void reset() {
        sInstance = null;
    }

    public VerifyTokenService getVerifyTokenService() {
        // Retrofit builds a new proxy on each call; all of them share this adapter, its endpoint
        // and its interceptor.
        return mRestAdapter.create(VerifyTokenService.class);
    }

    public UserConfigurationByTokenService getUserConfigurationByTokenService() {
        return mRestAdapter.create(UserConfigurationByTokenService.class);
    }

    public SendResultByTokenService getSendResultByTokenService() {
        return mRestAdapter.create(SendResultByTokenService.class);
    }

    public ProVerifyPhonePasswordService getProVerifyPhonePasswordService() {
        return mRestAdapter.create(ProVerifyPhonePasswordService.class);
    }
}
