/*
 * Groups TutorialsItem, which pairs a title with the URL it redirects to.
 */
package com.obvifen.model;

/**
 * 使用教程。
 */
public class Tutorials {

    public static class TutorialsItem {
        public String title;
        public String redirectUrl;
    }
}
