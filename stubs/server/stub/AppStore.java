package stub;

/**
 * The app store of the recommend module: r.appstore.example and its image hosts (job J25).
 */
class AppStore {

	AppStore(StubServer server) {
	}
}
