package org.zeroturnaround.jrebel.integration.openjpa;

/** An entity of the tests, mapped only by the orm.xml that a test writes. */
public class Note {

  private long id;

  private String text;

  public Note() {
  }

  public Note(String text) {
    this.text = text;
  }
}
