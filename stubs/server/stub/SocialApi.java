package stub;

/**
 * Posts, friends, messages, replies, recommendations and the pages' calls of the Tuita API (jobs J6-J8, J13-J16, J20, J21).
 */
class SocialApi {

	SocialApi(StubServer server) {
	}
}
