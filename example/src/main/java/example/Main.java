/*
 * Reads standard input line by line until end of stream, storing each line as a new Line row in
 * its own transaction through the unit "lines", then printing every stored text prefixed by the
 * table Line maps to. The table name is looked up in OpenJPA's mapping repository after every
 * commit rather than once, so the printed name follows whatever mapping the repository holds at
 * that moment.
 */
package example;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import jakarta.persistence.EntityManager;
import jakarta.persistence.EntityManagerFactory;
import jakarta.persistence.Persistence;

import org.apache.openjpa.jdbc.conf.JDBCConfiguration;
import org.apache.openjpa.persistence.OpenJPAPersistence;

/** Stores each line of standard input as a row, then prints the rows with the table they came from. */
public class Main {

  public static void main(String[] args) throws Exception {
    EntityManagerFactory emf = Persistence.createEntityManagerFactory("lines");
    EntityManager em = emf.createEntityManager();
    System.out.println("Type a line to store it. Rename the table in example/conf/META-INF/orm.xml at any time.");
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
    for (String text = in.readLine(); text != null; text = in.readLine()) {
      em.getTransaction().begin();
      em.persist(new Line(text));
      em.getTransaction().commit();
      JDBCConfiguration conf = (JDBCConfiguration) OpenJPAPersistence.cast(emf).getConfiguration();
      String table = conf.getMappingRepositoryInstance().getMapping(Line.class, null, true).getTable().getIdentifier().getName();
      for (Object row : em.createQuery("select l.text from Line l").getResultList()) {
        System.out.println(table + ": " + row);
      }
    }
    // Reached only at end of input; the manager is closed before the factory that made it.
    em.close();
    emf.close();
  }
}
