/*
 * Stand-in for the app's backend, written from the app's calls alone: the operations of the settings
 * screen (SettingsFragment): the user's password change (ChangePassword) and the device's disenrolment
 * (DisenrollDevice).
 */
package stubs.server;

class SettingsOps {
	static void register(StubServer s) {
		// UserPasswordRequest: the session's user gets the new password; the next login needs it
		s.soap("ChangePassword", true, r -> {
			r.session.user.password = r.in.s("newPassword");
			return "";
		});
		// EmptyRequest: the session's device leaves the client (its tracking record and its sessions)
		s.soap("DisenrollDevice", true, r -> {
			String device = r.session.device;
			r.session.client.devices.removeIf(d -> d.id.equals(device));
			s.sessions.values().removeIf(x -> x.client == r.session.client && device != null && device.equals(x.device));
			return "";
		});
	}
}
