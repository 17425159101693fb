/*
 * Builds a RemoteInput.RemoteInputImpl for a given Position.
 */
package unnamed;

public interface ImplFactory
{

	RemoteInput.RemoteInputImpl create(Position position);

}
