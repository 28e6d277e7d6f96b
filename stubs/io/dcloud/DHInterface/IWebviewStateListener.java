/* Stand-in for the DCloud 5+ runtime's page-state callback: -1 view ready, 3 progress, 1 loaded. */
package io.dcloud.DHInterface;

public interface IWebviewStateListener {
	Object onCallBack(int pType, Object pArgs);
}
