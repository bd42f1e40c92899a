/*
 * Holds an application's markup, stylesheet and script source as plain strings.
 */
package io.melbetro.layout.model;

public record ApplicationCode(String html, String css, String js) {
}
