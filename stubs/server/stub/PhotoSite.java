package stub;

/**
 * The photo upload and the photo host img<n>.photohost.example (jobs J9-J11).
 */
class PhotoSite {

	PhotoSite(StubServer server) {
	}
}
