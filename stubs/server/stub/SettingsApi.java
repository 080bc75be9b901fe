package stub;

/**
 * Bindings (Sync/*), the SMS invite and the other settings calls (jobs J17-J19, J23, J24).
 */
class SettingsApi {

	SettingsApi(StubServer server) {
	}
}
