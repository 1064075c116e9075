/*
 * Groups comma-separated numeric records into four clusters in a k-means style, then sorts the
 * clustered output. main chains three Hadoop jobs: two clustering passes that run Map then Reduce,
 * and a third that runs SortMap and SortReduce over the second pass's output. Map seeds the four
 * centers from the first records it sees, then assigns each later record to its nearest center.
 * Reduce averages each group and writes the new center back. Map and Reduce share the static
 * centers and filled fields, which carry over between calls only within one JVM.
 */
import java.io.IOException;
import java.util.StringTokenizer;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;

public class pm25 {
  /**
   * Four centers, indexed by cluster key; each starts empty and Map sizes it from the first record
   * placed in it, skipping field 0.
   */
  static float centers[][] = new float[][]{{},{},{},{}};
  /**
   * Becomes true once the fourth center is seeded; from then on Map assigns records to the nearest
   * center instead of seeding.
   */
  static boolean filled = false;
  public static void main(String[] args) throws Exception {
    Configuration conf = new Configuration();
    String inFile = args[0];
    String outFile = args[1];
    String outBase = args[1];
    // Two passes over the same input; the first writes to args[1], the second to args[1]_0, then a
    // sort of args[1]_0 writes to args[1]_1, and none may already exist.
    for(int i=0; i < 2; i++) {
      Job job = new Job(conf, "pm25");

      job.setOutputKeyClass(IntWritable.class);
      job.setOutputValueClass(Text.class);

      job.setMapperClass(Map.class);
      job.setReducerClass(Reduce.class);

      job.setJarByClass(pm25.class); 

      job.setInputFormatClass(TextInputFormat.class);
      job.setOutputFormatClass(TextOutputFormat.class);

      FileInputFormat.addInputPath(job, new Path(inFile));
      FileOutputFormat.setOutputPath(job, new Path(outFile));

      if(!job.waitForCompletion(true))
        System.exit(1);
      outFile = outBase + "_" + i;
    }
    Job job = new Job(conf, "pm25");

    job.setOutputKeyClass(Text.class);
    job.setOutputValueClass(Text.class);

    job.setMapperClass(SortMap.class);
    job.setReducerClass(SortReduce.class);

    job.setJarByClass(pm25.class);

    job.setInputFormatClass(TextInputFormat.class);
    job.setOutputFormatClass(TextOutputFormat.class);

    FileInputFormat.addInputPath(job, new Path(outBase + "_0"));
    FileOutputFormat.setOutputPath(job, new Path(outFile));

    if(!job.waitForCompletion(true))
      System.exit(1);
  }
  public static class Reduce extends Reducer<IntWritable, Text, IntWritable, Text> {
    
    public void reduce(IntWritable key, Iterable<Text> values, Context context) 
      throws IOException, InterruptedException {
        float []centerCount = new float[]{};
        String []toks;
        int con = 0;
        int count = 0;
        boolean isNew = true;
        int type = key.get();
        // sum up and pass on values
        for (Text val : values) {
            // Limit -1 keeps trailing empty fields, so every record gives the same field count;
            // field 0 is a label and is not summed.
            toks = val.toString().trim().split(",", -1);
            if(centerCount.length == 0)
                centerCount = new float[toks.length-1];
            isNew = true;
            for(int i = 1; i < toks.length; i++){
              if(toks[i].length() != 0){
                centerCount[i-1] += Integer.parseInt(toks[i]);
                if(centers[type][i-1] != Integer.parseInt(toks[i])){
                  isNew = false;
                }
              }
            }
            //if new center, all corr. are equal
            if(isNew)
              con = 1;
            context.write(key, val);
            count++;
        }
        // When no record equals the current center, the old center counts as one extra member and
        // pulls the average; e.g. records 2 and 4 with center 3 give (2+4+3)/3 = 3.
        if(con == 0){
          for(int i = 0; i < centerCount.length; i++)
            centerCount[i] += centers[type][i];

          context.write(new IntWritable(10), new Text("add"));
          count++;
        }
        String centStr = "";
        String oldc = "";
        String countStr = "";
        // Overwrites the center in place, so later reduce and map calls in this JVM see it; an
        // empty field adds nothing to the sum but still counts in count.
        for(int i = 0; i < centerCount.length; i++){
          oldc += String.valueOf(centers[type][i]) + ",";
          centers[type][i] = centerCount[i]/count;
          countStr += String.valueOf(centerCount[i]) + ",";
          centStr += String.valueOf(centers[type][i]) + ",";
        }
        // Key 10 tags the diagnostic lines written beside the cluster records; the sums line is
        // keyed by the member count.
        context.write(new IntWritable(10), new Text(centStr));
        context.write(new IntWritable(count), new Text(countStr));
        context.write(new IntWritable(10), new Text(oldc));
        

    }


  }
  
   public static class SortMap
       extends Mapper<LongWritable, Text, Text, Text> 
  {

    public void map(LongWritable key, Text value, Context context
                       ) throws IOException, InterruptedException
    {     
        String line = value.toString();
        StringTokenizer tokenizer = new StringTokenizer(line);
        // TextOutputFormat writes key, tab, value, so tokens are read in pairs and joined with a
        // comma into one key with an empty value, letting the shuffle order whole lines.
        while (tokenizer.hasMoreTokens())
        {
            String keyTok = tokenizer.nextToken();
            String valTok = tokenizer.nextToken();
            context.write(new Text(keyTok + "," + valTok), new Text(""));
        }
        
    }
  } 

  public static class SortReduce
       extends Reducer<Text,Text,Text,Text> {

    public void reduce(Text key, Iterable<Text> values,Context context
      ) 
      throws IOException, InterruptedException {
      // Writes the key once per copy, so duplicate lines survive; keys follow Text byte order, so
      // a line keyed 10 sorts before one keyed 2.
      for (Text t : values)
      context.write(key,new Text(""));
    }
  }

  public static class Map 
       extends Mapper<LongWritable, Text, IntWritable, Text> {
  
    public void map(LongWritable key, Text value, Context context) 
      throws IOException, InterruptedException {
      
      String token = value.toString();
      String []toks = token.trim().split(",", -1);
      int counter = 0;
      if(!filled){
        int i;
        // Puts the record into the first empty center, and that center's index becomes the output
        // key.
        for(i = 0; i < 4; i++){
          if(centers[i].length == 0){
            centers[i] = new float[toks.length];
            for(int j = 1; j < toks.length; j++){
              if(toks[j].length() != 0)
                centers[i][j-1] = Integer.parseInt(toks[j]);
            }
            break;
          }
        }
        counter = i;
        if(counter == 3)
          filled  = true;
        context.write(new IntWritable(counter), value);
        
      }else{
        long []dist = new long[]{0,0,0,0};
        long mindist = Long.MAX_VALUE;
        // val holds the last parsed value until a nearest center is found
        int val = 0;
        // Squared distance over non-empty fields, comparing field j with center slot j-1; each
        // float step is truncated into the long sum. E.g. record x,2,5 against center {1,5} gives
        // 1.
        for(int j = 1; j < toks.length; j++){
              if(toks[j].length() != 0){
                val = Integer.parseInt(toks[j]);
                for(int k = 0; k < 4; k++)
                  dist[k] += (val - centers[k][j-1])*(val - centers[k][j-1]);
              }
          }
        for(int k = 0; k < 4; k++){
          // The nearest center wins, distance 0 included; on a tie the lower index stays.
          if(dist[k] < mindist){
            mindist = dist[k];
            val = k;
          }
        }
        context.write(new IntWritable(val), value);
      }

    }
    

  }



}
