/*
 * Host stand-in: the device's service manager for the app's own services. Android creates a service
 * the first time the app binds it and hands its binder to the connection; Robolectric only hands on a
 * binder set beforehand, so this shadow has Host make the service at the bind.
 */
package host;

import android.content.Intent;
import android.content.ServiceConnection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

@Implements(className = ShadowContextImpl.CLASS_NAME)
public class BindServiceShadow extends ShadowContextImpl {

	@Implementation
	@Override
	protected boolean bindService(Intent intent, ServiceConnection conn, int flags) {
		// Unlike Android, this creates the service even when flags lack BIND_AUTO_CREATE.
		Host.bind(intent);
		return super.bindService(intent, conn, flags);
	}
}
