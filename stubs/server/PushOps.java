/*
 * Stand-in for the app's backend, written from the app's calls alone: the push registration
 * (FcmRegistrationIntentService -> WSDevices.registerPushDeviceEx, SOAP RegisterPushDevice): the device's
 * push token (sent in base64) is kept per device of the session's client.
 */
package stubs.server;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import stubs.server.StubServer.Fault;

class PushOps {
	static void register(StubServer s) {
		s.soap("RegisterPushDevice", true, r -> {
			String token = new String(Base64.getMimeDecoder().decode(r.in.s("DeviceToken")), StandardCharsets.UTF_8);
			if (token.isEmpty())
				throw new Fault(1, "El token de notificaciones está vacío");
			r.session.client.pushTokens.put(r.session.device, token);
			return "";
		});
	}
}
