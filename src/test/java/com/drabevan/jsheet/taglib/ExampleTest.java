package com.drabevan.jsheet.taglib;

import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class ExampleTest {

    @BeforeClass
    public static void start() throws Exception {
        WebApp.start();
    }

    @Test
    public void examplePage() throws Exception {
        String page = new WebApp.Browser().get("/index.jsp");
        System.out.println(page);
        assertTrue(page.contains("Alice"));
    }
}
