/*
 * Lets component objects created by JSartModule receive that module.
 */
package zalmetec;

public interface JSartModuleComponent {

	void setJSartModule(JSartModule jSartModule);
}
