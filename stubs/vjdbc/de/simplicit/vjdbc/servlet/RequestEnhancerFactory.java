// Stand-in for the vjdbc client, not the real vjdbc library: written only from the callers in
// nl.ixvodex.sql.vjdbc, for use with StandInServer in the same JVM.
package de.simplicit.vjdbc.servlet;

/**
 * Named by class in the connection property vjdbc.servlet.request_enhancer_factory. VirtualDriver
 * creates it through its public no-argument constructor.
 */
public interface RequestEnhancerFactory {
    RequestEnhancer create();
}
