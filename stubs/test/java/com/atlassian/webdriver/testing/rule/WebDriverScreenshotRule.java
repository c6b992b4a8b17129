// Stand-in for the webdriver testing library's WebDriverScreenshotRule: on failure, keeps what the browser
// shows. HtmlUnit takes no screenshots, so it writes the page source to target/webdriverTests/.
package com.atlassian.webdriver.testing.rule;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.rules.TestWatcher;
import org.junit.runner.Description;
import org.openqa.selenium.WebDriver;

public class WebDriverScreenshotRule extends TestWatcher {
    private final WebDriver driver;

    public WebDriverScreenshotRule(WebDriver driver) {
        this.driver = driver;
    }

    @Override
    protected void failed(Throwable e, Description description) {
        Path file = Paths.get("target", "webdriverTests",
                description.getClassName() + "." + description.getMethodName() + ".html");
        try {
            Files.createDirectories(file.getParent());
            String source = "<!-- " + driver.getCurrentUrl() + " -->\n" + driver.getPageSource();
            Files.write(file, source.getBytes(StandardCharsets.UTF_8));
        } catch (IOException | RuntimeException failure) {
            System.err.println("Could not save the page of the failed test to " + file + ": " + failure);
        }
    }
}
