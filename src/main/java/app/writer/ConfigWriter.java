package app.writer;

public class ConfigWriter {
}
