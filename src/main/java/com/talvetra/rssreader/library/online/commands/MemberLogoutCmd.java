/*
 * Adds nothing to OnlineCommand, so it runs the inherited request flow unchanged.
 */
package com.talvetra.rssreader.library.online.commands;

public class MemberLogoutCmd extends OnlineCommand {
}
