package com.enterprise.alcosystems;

import android.app.Service;

/**
 * Base class for the HTTP service.
 */
public abstract class BackendHTTPServiceContainer extends Service {
}
