package stub;

/**
 * The audio upload and the music files (jobs J12, J22).
 */
class AudioSite {

	AudioSite(StubServer server) {
	}
}
