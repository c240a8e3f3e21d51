/*
 * Mirrors a directory listing into a Swing tree. The constructor keeps the tree, the list and the
 * home-directory string, then empties the tree model's root node. ScanDirectory empties that root
 * again and adds one child node for each entry name in the given directory.
 */
package rallelix;

import java.io.File;

import javax.swing.JList;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;

public class MessageLogger {

    private JList m_jList1;
    private JTree m_jTree1;

    private String m_homeDir;
    DefaultMutableTreeNode m_root;
    /** Creates a new instance of MessageLogger */
    public MessageLogger(JTree jTree1, JList jList1, String homedir) {
        m_jTree1=jTree1;
        m_jList1=jList1;
        m_homeDir=homedir;

        // The tree model's root must be a DefaultMutableTreeNode, or this cast throws
        // ClassCastException.
        m_root=(DefaultMutableTreeNode) m_jTree1.getModel().getRoot();
        m_root.removeAllChildren();

    }

    public void ScanDirectory(String directory) {
        File dir=new File(directory);

        // Clearing first means a repeated scan replaces the earlier entries instead of adding to
        // them.
        m_root.removeAllChildren();

        // Add every entry of the directory to the tree
        String[] children=dir.list();
        // File.list returns null when the path is not a readable directory, and the root is then
        // left empty.
        if(children!=null) {
            for (int i=0; i<children.length; i++) {
                String filename=children[i];
                DefaultMutableTreeNode child1=new DefaultMutableTreeNode(filename);
                m_root.add(child1);
            }
        }
    }



    public void AddMessage(String message) {

    }

    public String GetMessage(String message) {
        String result="";

        return result;
    }
}
