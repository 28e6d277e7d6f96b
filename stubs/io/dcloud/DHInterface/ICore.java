/* Stand-in for the DCloud 5+ runtime's core handle (the runtime is not served anywhere here). */
package io.dcloud.DHInterface;

public interface ICore {
	/** What an integrating activity hears from the core while it boots and stops. */
	interface ICoreStatusListener {
		void onCoreReady(ICore coreHandler);

		void onCoreInitEnd(ICore coreHandler);

		boolean onCoreStop();
	}
}
