// Stand-in for the vjdbc client, not the real vjdbc library: written only from the callers in
// nl.ixvodex.sql.vjdbc, for use with StandInServer in the same JVM.
package de.simplicit.vjdbc.servlet;

/**
 * Adjusts each request to the servlet before it is sent, e.g. with extra headers.
 */
public interface RequestEnhancer {
    void enhanceProcessRequest(RequestModifierJdk requestModifier);
}
