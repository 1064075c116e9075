/*
 * Runs pm25.main end to end on small CSV files in a temporary folder and checks the text it writes
 * under out, out_0 and out_1, reading only each directory's part-r-00000 file. Each run first
 * resets the static centers and filled fields, which otherwise keep their values between calls to
 * main. The tests cover four well-separated groups, an output directory that already exists,
 * nearest-center assignment with empty fields and duplicate points, and the order of out_1.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.hadoop.mapred.FileAlreadyExistsException;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class pm25Test {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  // Four groups: b,b and b+2,b+2 for b = 0, 100, 1000, 10000; the first four records seed them.
  static final String[] GROUPS = {"1,0,0", "2,100,100", "3,1000,1000", "4,10000,10000",
      "5,2,2", "6,102,102", "7,1002,1002", "8,10002,10002"};

  File run(String... records) throws Exception {
    // Four empty center rows and filled=false must be restored before every run, or centers from
    // an earlier test would carry over into this one.
    pm25.centers = new float[][]{{},{},{},{}};
    pm25.filled = false;
    File dir = tmp.newFolder();
    Files.write(new File(dir, "in.csv").toPath(), Arrays.asList(records));
    pm25.main(new String[]{dir + "/in.csv", dir + "/out"});
    return dir;
  }

  List<String> read(File dir, String out) throws Exception {
    return Files.readAllLines(new File(dir, out + "/part-r-00000").toPath());
  }

  void assertClustered(File dir, String... records) throws Exception {
    // A record passes if it appears under any key from 0 to 3, and it must do so in both out and
    // out_0.
    for (String out : new String[]{"out", "out_0"}) {
      List<String> lines = read(dir, out);
      for (String r : records)
        assertTrue(r + " in " + out, lines.contains("0\t" + r) || lines.contains("1\t" + r)
            || lines.contains("2\t" + r) || lines.contains("3\t" + r));
    }
  }

  static String pt(int v) {
    return v + ".0," + v + ".0,";
  }

  // The two records of group k (seed b,b and b+2,b+2) are under key k, and the given lines follow.
  void assertGroup(List<String> lines, int k, int b, String... after) {
    // For k=1 and b=100 this looks for "1\t2,100,100" and "1\t6,102,102".
    int i = lines.indexOf(k + "\t" + (k + 1) + "," + b + "," + b);
    int j = lines.indexOf(k + "\t" + (k + 5) + "," + (b + 2) + "," + (b + 2));
    assertTrue(i >= 0 && j >= 0);
    int last = Math.max(i, j);
    // The lines right after the later of the two records must equal after exactly and in order.
    assertEquals(Arrays.asList(after), lines.subList(last + 1, last + 1 + after.length));
  }

  @Test
  public void kmeans() throws Exception {
    File dir = run(GROUPS);
    int[] base = {0, 100, 1000, 10000};
    for (int k = 0; k < 4; k++) {
      int b = base[k];
      // pt(101) gives "101.0,101.0,", so for b=100 the lines are 101.0, 202.0 under key 2, then
      // 100.0.
      assertGroup(read(dir, "out"), k, b, "10\t" + pt(b + 1), "2\t" + pt(2 * b + 2), "10\t" + pt(b));
      assertGroup(read(dir, "out_0"), k, b, "10\tadd", "10\t" + pt(b + 1), "3\t" + pt(3 * b + 3), "10\t" + pt(b + 1));
    }
  }

  @Test
  public void existingOutputThrows() throws Exception {
    File dir = tmp.newFolder();
    File out = new File(dir, "out");
    out.mkdir();
    Files.write(new File(dir, "in.csv").toPath(), Arrays.asList(GROUPS));
    try {
      pm25.main(new String[]{dir + "/in.csv", out.toString()});
      fail();
    } catch (FileAlreadyExistsException e) {
      // A refused run must leave the existing directory empty and must not create out_0.
      assertEquals(0, out.list().length);
      assertFalse(new File(dir, "out_0").exists());
    }
  }

  @Test
  public void nearestCenterAndEmptyFields() throws Exception {
    String[] records = {"1,10,20,30", "2,100,200,300", "3,1000,2000,3000", "4,5,5,5", "5,12,22,31",
        "6,110,190,310", "7,990,2010,2990", "12,7,,9", "8,4,6,", "9,11,19,29", "10,1000,2000,3000"};
    File dir = run(records);
    // Record 10 repeats seed 3's point, so it must land under key 2.
    assertTrue(read(dir, "out").contains("2\t10,1000,2000,3000"));
    assertClustered(dir, records);
    dir = run("1,7,7,7", "2,7,7,7", "3,7,7,7", "4,7,7,7", "5,7,7,7", "6,50,60,70");
    assertClustered(dir, "5,7,7,7", "6,50,60,70");
  }

  @Test
  public void sort() throws Exception {
    File dir = run(GROUPS);
    List<String> expected = new ArrayList<>();
    for (String line : read(dir, "out_0"))
      expected.add(line.replace('\t', ',') + "\t");
    Collections.sort(expected);
    assertTrue(Collections.frequency(expected, "10,add\t") > 1);
    assertEquals(expected, read(dir, "out_1"));
  }
}
