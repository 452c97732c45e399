package app.cache.ui;

/**
 * Runs from the last index down, so remove(j) never shifts an item not yet visited. The removals
 * are posted to the UI thread in that order, since the list reads the groups there. cancelled is
 * checked before each item, and the finisher runs only when not cancelled.
 */
class CleanThread extends Thread{
    final TrashFragment fragment;
    int count=0;
    CleanThread(TrashFragment fragment){
        this.fragment=fragment;
    }
    @Override
    public void run()
    {
        for(int i=0;i<fragment.adapter.groupItems.length;i++)
        {
            if(fragment.cancelled)break;
            for(int j=fragment.adapter.groupItems[i].size()-1;j>=0;j--)
            {
                if(fragment.cancelled)break;
                if (fragment.adapter.groupItems[i].get(j).selected)
                {
                    count++;
                    fragment.deleteFile(fragment.adapter.groupItems[i].get(j).path);
                    final java.util.List<TrashFragment.TrashItem> group=fragment.adapter.groupItems[i];
                    final int child=j;
                    fragment.expandableList.post(() -> group.remove(child));
                }
                if(fragment.getActivity()!=null)
                {
                    fragment.getActivity().runOnUiThread(new ProgressUpdater(this));
                }
            }

        }
        if(!fragment.cancelled)
        {
            fragment.getActivity().runOnUiThread(new CleanFinisher(this));
        }
    }
}
