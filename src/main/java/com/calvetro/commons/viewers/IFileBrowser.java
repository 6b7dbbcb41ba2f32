/*
 * Declares IFileBrowser, an empty interface with no members.
 */
package com.calvetro.commons.viewers;

public interface IFileBrowser {
}
