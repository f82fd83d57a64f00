package example;

/** One line of input, mapped in conf/META-INF/orm.xml. */
public class Line {

  private long id;

  private String text;

  public Line() {
  }

  public Line(String text) {
    this.text = text;
  }
}
